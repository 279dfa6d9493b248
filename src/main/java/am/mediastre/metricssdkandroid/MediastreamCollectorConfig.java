/*
 * Holds the identifiers and playback settings for one content item and turns them into a URL query
 * string. The constructor reads the three MDSTRM ids and the account from a JSON object, requires
 * a non-null id, takes the content type from an optional player object and defaults the live flag
 * to false. The other fields arrive through setters. getStartQueryString reads every field at the
 * moment it is called, so setters must run before it for their values to appear.
 */
package am.mediastre.metricssdkandroid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamCollectorConfig {
    Context context;

    String MDSTRMUID;
    String MDSTRMSID;
    String MDSTRMPID;
    String account;
    String id;
    /**
     * Boxed, so setLive can store null, but the constructor always leaves it true or false.
     */
    Boolean isLive;
    String contentType;
    String appName;
    String dvrOffset;
    String start;
    String end;
    String appVersion;
    String distributorId;
    String maxProfile;
    String accessToken;
    String customerID;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMaxProfile() {
        return maxProfile;
    }

    public void setMaxProfile(String maxProfile) {
        this.maxProfile = maxProfile;
    }

    public String getDistributorId() {
        return distributorId;
    }

    public void setDistributorId(String distributorId) {
        this.distributorId = distributorId;
    }

    public String getDvrOffset() {
        return dvrOffset;
    }

    public void setDvrOffset(String dvrOffset) {
        this.dvrOffset = dvrOffset;
    }


    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setMDSTRMUID(String MDSTRMUID) {
        this.MDSTRMUID = MDSTRMUID;
    }

    public void setMDSTRMSID(String MDSTRMSID) {
        this.MDSTRMSID = MDSTRMSID;
    }

    public void setMDSTRMPID(String MDSTRMPID) {
        this.MDSTRMPID = MDSTRMPID;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLive(Boolean live) {
        isLive = live;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Throws IllegalArgumentException when MDSTRMUID, MDSTRMSID, MDSTRMPID or account is absent,
     * id is null, or a value can't be read. The checks run in that order and stop at the first
     * failure, so fields set before it stay set.
     */
    public MediastreamCollectorConfig(JSONObject jo, String id, Boolean isLive) {
        // Each required key is tested only with has, so a key with a value of any type passes this
        // check and getString then reads or rejects that value.
        try {
            if( jo.has("MDSTRMUID")) {
                this.MDSTRMUID = jo.getString("MDSTRMUID");
            } else {
                throw new IllegalArgumentException("MDSTRMUID can't be null");
            }
            if( jo.has("MDSTRMSID")) {
                this.MDSTRMSID = jo.getString("MDSTRMSID");
            } else {
                throw new IllegalArgumentException("MDSTRMSID can't be null");
            }

            if( jo.has("MDSTRMPID")) {
                this.MDSTRMPID = jo.getString("MDSTRMPID");
            } else {
                throw new IllegalArgumentException("MDSTRMPID can't be null");
            }

            if( jo.has("account")) {
                this.account = jo.getString("account");
            } else {
                throw new IllegalArgumentException("Account can't be null");
            }

            if( id != null ) {
                this.id = id;
            } else {
                throw new IllegalArgumentException("Id can't be null");
            }

            // player is optional, and without it contentType stays null; once player is present
            // its type is required, and a player value that isn't an object makes getJSONObject
            // throw.
            if( jo.has("player")) {
                if (jo.getJSONObject("player").has("type")) {
                    this.contentType = jo.getJSONObject("player").getString("type");
                } else {
                    throw new IllegalArgumentException("Type can't be null");
                }
            }

            // A null isLive becomes false, so getLive doesn't return null straight after
            // construction.
            if (isLive == null) {
                isLive = false;
            }

            this.isLive = isLive;

        } catch (JSONException e) {
            // JSON read errors are rethrown as IllegalArgumentException with the JSONException as
            // the cause, so callers handle one exception type for every bad input.
            throw new IllegalArgumentException(e);
        }

    }

    public String getMDSTRMUID() {
        return MDSTRMUID;
    }

    public String getMDSTRMSID() {
        return MDSTRMSID;
    }

    public String getMDSTRMPID() {
        return MDSTRMPID;
    }

    public Boolean getLive() {
        return isLive;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAccount() {
        return account;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds the parameters in a fixed order (pid, sid, uid, an, av, c, access_token, max_profile,
     * dvrOffset, start, end, ds) and skips any field that is null; values are added as they are,
     * without URL encoding.
     */
    public String getStartQueryString() {
        String queryString = "";
        try  {
            ArrayList<String> queryStringArray = new ArrayList<String>();
            if (this.getMDSTRMPID() != null) {
                // A setter can set any of these to null, so the null checks apply even to the
                // three ids the constructor requires.
                queryStringArray.add("pid=".concat(this.getMDSTRMPID()));
            }
            if (this.getMDSTRMSID() != null) {
                queryStringArray.add("sid=".concat(this.getMDSTRMSID()));
            }
            if (this.getMDSTRMUID() != null) {
                queryStringArray.add("uid=".concat(this.getMDSTRMUID()));
            }

            if (this.getAppName() != null) {
                queryStringArray.add("an=".concat(this.getAppName()));
            }
            if (this.getAppVersion() != null) {
                queryStringArray.add("av=".concat(this.getAppVersion()));
            }

            if (this.getCustomerID() != null) {
                queryStringArray.add("c=".concat(this.getCustomerID()));
            }

            if (this.getAccessToken() != null) {
                queryStringArray.add("access_token=".concat(this.getAccessToken()));
            }

            if (this.getMaxProfile() != null) {
                queryStringArray.add("max_profile=".concat(this.getMaxProfile()));
            }

            if (this.getDvrOffset() != null) {
                queryStringArray.add("dvrOffset=".concat(this.getDvrOffset()));
            }

            if (this.getStart() != null) {
                queryStringArray.add("start=".concat(this.getStart()));
            }

            if (this.getEnd() != null) {
                queryStringArray.add("end=".concat(this.getEnd()));
            }

            if (this.getDistributorId() != null) {
                queryStringArray.add("ds=".concat(this.getDistributorId()));
            }

            // These three parameters are always present and always come last, so a successful
            // build never returns a bare question mark.
            queryStringArray.add("proto=https");
            queryStringArray.add("at=android-app");
            queryStringArray.add("dnt=true");

            // Example: with only pid p1, sid s1 and uid u1 set, this joins to
            // pid=p1&sid=s1&uid=u1&proto=https&at=android-app&dnt=true, and the next line adds a
            // leading question mark.
            queryString = TextUtils.join("&", queryStringArray);
            return "?" + queryString;
        } catch (Exception e) {

        }
        // Reached only when an exception stops the build; queryString still holds the value it had
        // before the join, so this result has no leading question mark.
        return queryString;
    }
}
