/*
 * Reads printer cartridge data over SNMP for React Native and returns it through a callback as a
 * JSON array string. Each call to GetPrinterAsyncTask first runs start to open a UDP transport in
 * the shared snmp field, stores the printer address that getTarget reads, and issues GET requests
 * through getAsString and get. Brother printers get one read of the level OID. Every other brand
 * is walked index by index across three base OIDs until a value reads "Null". The snmp session is
 * closed in finally after every call, so start must run before any get.
 */
package com.draronix.mobile.ui.NativeModules.SNMP;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPGetPrinter extends ReactContextBaseJavaModule {

    public static final String TAG = "GetPrinter";
    /**
     * Replaced with a new session by start on each call and closed at the end of that same call.
     */
    Snmp snmp = null;
    /**
     * Set on each call before any request is sent; getTarget parses it to build the SNMP target.
     */
    String address;

    public SNMPGetPrinter(ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    @ReactMethod
    void GetPrinterAsyncTask(String brand, String printerIp, String color_OID, String capacity_OID, String level_OID, Callback successCallback) throws IOException, JSONException {
        // If start throws an IOException, it leaves the method before the try block, so the
        // callback is never invoked.
        start();
        this.address = printerIp;
        Log.d("@@color_OID",color_OID);
        Log.d("@@capacity_OID",capacity_OID);
        Log.d("@@brand",brand);
        Log.d("@@level_OID",level_OID);
        Log.d("@@address1",address);

        JSONArray jsonArray = new JSONArray();
        String error = null;

        try {
            if (brand.toUpperCase().equals("BROTHER")) {
                // For Brother, level_OID is used as a complete OID with no index appended, and
                // color_OID and capacity_OID are ignored.
                String catridgeDetails = getAsString(new OID(level_OID));

                JSONObject object = new JSONObject();
                object.put("catridgeDetails", catridgeDetails);
                jsonArray.put(object);
            } else {
                int i=0;
                String catridgeColour;
                do
                {
                    i++;
                    String color_OID_1 = color_OID + i;
                    String capacity_OID_1 = capacity_OID + i;
                    String level_OID_1 = level_OID + i;
                    catridgeColour = getAsString(new OID(color_OID_1));
                    String catridgeCapacity = getAsString(new OID(capacity_OID_1));
                    String catridgeLevel = getAsString(new OID(level_OID_1));

                    // Stop at the first index the printer reports as empty
                    if("Null".equals(catridgeColour) || "Null".equals(catridgeCapacity) || "Null".equals(catridgeLevel)){
                        break;
                    }
                    JSONObject wrapperObject = new JSONObject();
                    wrapperObject.put("catridgeBrand", brand);
                    wrapperObject.put("catridgeColour", catridgeColour.toUpperCase());
                    wrapperObject.put("catridgeCapacity", catridgeCapacity);
                    wrapperObject.put("catridgeLevel", catridgeLevel);
                    jsonArray.put(wrapperObject);

                }while(!catridgeColour.toUpperCase().equals("NULL"));
            }; }catch (Exception ex)
        {   error = "Error sending snmp request - Error: "+ex.getMessage();
            Log.d("Error",error); }
        finally { snmp.close(); }
        Log.d(TAG,jsonArray.toString());
        // A failed request hands its error on after the cartridges read before it
        if (error != null) successCallback.invoke(jsonArray.toString(), error);
        else successCallback.invoke(jsonArray.toString());
    }

    private void start() throws IOException {
        TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
        // Without listen the transport receives no replies, so every synchronous send would wait
        // out its timeout and end in the timeout exception in get.
        snmp = new Snmp(transport);
        // Do not forget this line!
        transport.listen();
    }

    /** Method which returns the SNMP OID value as String. */
    public String getAsString(OID oid) throws IOException {
        ResponseEvent event = get(new OID[] { oid });
        // Only the first variable binding is read, so passing several OIDs to get still yields
        // just the first value as text.
        return event.getResponse().get(0).getVariable().toString();
    }

    /** This method is capable of handling multiple OIDs */
    public ResponseEvent get(OID oids[]) throws IOException {
        PDU pdu = new PDU();
        for (OID oid : oids) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        pdu.setType(PDU.GET);
        // A null listener makes send synchronous; it blocks until a reply arrives or the retries
        // run out, and a null response means the request timed out.
        ResponseEvent event = snmp.send(pdu, getTarget(), null);
        if(event != null && event.getResponse() != null) {
            return event;
        }
        // An unchecked exception that the try block in GetPrinterAsyncTask catches and reports as
        // the error string.
        throw new RuntimeException("GET timed out");
    }

    /** This method returns a Target, which contains information about where the data should be fetched and how. */
    private Target getTarget() {
        // printerIp must be in a form GenericAddress.parse accepts, such as "udp:host/port".
        Address targetAddress = GenericAddress.parse(address);
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        target.setAddress(targetAddress);
        // With 2 retries and a 6000 ms timeout, a printer that never answers costs three attempts,
        // about 18 seconds, before the first GET fails.
        target.setRetries(2);
        Long defaultTimeout = target.getTimeout();
        Log.d("GetPrinterBefore",defaultTimeout.toString());
        target.setTimeout(6000);
        Long newTimeout = target.getTimeout();
        Log.d("GetPrinterAfter",newTimeout.toString());
        return target;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under TAG, "GetPrinter".
        return TAG;
    }

}
