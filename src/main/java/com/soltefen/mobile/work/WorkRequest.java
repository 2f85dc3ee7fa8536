/*
 * Pairs an int type with an optional list of data entries; the single-argument constructor leaves
 * params null, and the list is held without copying.
 */
package com.soltefen.mobile.work;

import com.soltefen.mobile.data.model.DataEntry;

import java.util.List;

public class WorkRequest<D extends DataEntry> {

    public final int type;
    public final List<D> params;

    public WorkRequest(int type) {
        this(type, null);
    }

    public WorkRequest(int type, List<D> params) {
        this.type = type;
        this.params = params;
    }

    public List<D> getParams() {
        return params;
    }

    public int getType() {
        return type;
    }
}
