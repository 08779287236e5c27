/*
 * Data record for one purchasing device, written to Firebase by BuyUserTracker, which serializes
 * the public fields. @IgnoreExtraProperties makes stored keys without a matching field be skipped
 * when reading. toMap gives the same five values keyed by field name, and @Exclude keeps it out of
 * serialization.
 */
package com.pelteto.gifmaker.gifcreator.billing.buyuser;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class User {

    public String devicesID;
    public String nameDevices;
    public String activeTime;
    public String location;
    public String promotion;

    private User() {

    }

    /**
     * Argument order puts promotion first, unlike the field order, so callers must pass it before
     * the device ID.
     */
    public User(String promotion,String devicesID, String nameDevices, String activeTime, String location) {
        this.promotion = promotion;
        this.devicesID = devicesID;
        this.nameDevices = nameDevices;
        this.activeTime = activeTime;
        this.location = location;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("promotion",promotion);
        result.put("devicesID",devicesID);
        result.put("nameDevices",nameDevices);
        result.put("activeTime",activeTime);
        result.put("location",location);
        return result;
    }
}
