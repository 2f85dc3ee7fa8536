/*
 * Mutable, serializable list of ODError entries that appends in order. Each add overload ignores a
 * null argument, and getErrors hands out the live list, not a copy.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class ODErrors implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared sentinel that ODBaseException compares by identity; adding to it changes it for every
	 * holder.
	 */
	public static ODErrors NULL = new ODErrors();
	private ArrayList<ODError> errors = new ArrayList<ODError>();

	public ODErrors() {
		super();
	}

	public ODErrors(ODError odError) {
		add(odError);
	}

	public ArrayList<ODError> getErrors() {
		return errors;
	}

	public void add(ODError odError) {
		if (odError != null) getErrors().add(odError);
	}

	public Iterator<ODError> getIterator() {
		return getErrors().iterator();
	}

	public void empty() {
		getErrors().clear();
	}

	public boolean isEmpty() {
		return getErrors().isEmpty();
	}

	public void add(ODErrors anODErrors) {
		if (anODErrors != null) getErrors().addAll(anODErrors.getErrors());
	}

	public void add(ArrayList<ODError> errs) {
		if (errs != null) getErrors().addAll(errs);
	}

}
