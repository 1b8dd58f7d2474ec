/*
 * Talks to a ride-hailing HTTP API on behalf of a logged-in taxi and turns its JSON replies into
 * bean objects. Each public call builds form parameters and lets addSessionParams append the
 * session id, sequence and signature. It then posts through post and httpExecute and hands the
 * reply to readJSON, which turns HTTP 500 replies into SessionException or APIException. The
 * private read*JSON helpers then fill the beans. login is the one call that sends no session
 * fields, and every other call needs the LoginBean it returns. A single-permit semaphore is taken
 * while signing and given back when the HTTP exchange ends, and one lock guards both date formats.
 */
package com.alravia.android.net;

import android.util.Log;

import com.alravia.android.bean.AddressBean;
import com.alravia.android.bean.BillingBean;
import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.CarBean;
import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.LoginBean;
import com.alravia.android.bean.LoginPushBean;
import com.alravia.android.bean.MessageBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.UserBean;
import com.alravia.android.bean.VertexBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.enu.MessageStatus;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.enu.ServiceStatus;
import com.alravia.android.enu.TaxiRegisterStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.exception.APIException;
import com.alravia.android.net.exception.NetException;
import com.alravia.android.net.exception.ServerException;
import com.alravia.android.net.exception.SessionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Classe que serveix per convertir la informacio de tipus JSON a objectes
 * java que representen aqeulla informació.
 */
public class JSONManager {

    /**
     * Connect timeout in milliseconds: 5 * 1000 allows 5 seconds to open the connection. When it
     * runs out, the IOException from execute is rethrown by httpExecute as NetException.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    /**
     * Socket read timeout in milliseconds, so 30 seconds without reply data. Like the connect
     * timeout, it is set on each new client in httpExecute.
     */
    private static final int CONNECTION_SO_TIMEOUT = 30 * 1000;

    /**
     * Read once, when the class loads, from the system property alravia.host; the built-in value
     * is used when the property is unset.
     */
    public static final String HOST = System.getProperty("alravia.host", "http://api.ridehail.example");
    /**
     * Every request URL is urlBase plus a path such as /taxi/login, so changing HOST moves every
     * call at once.
     */
    private static final String urlBase = HOST + "/api";

    /**
     * Fallback date pattern, day first with dashes. It is built without a locale or zone, so it
     * uses the device defaults, unlike sdfISO.
     */
    public static SimpleDateFormat sdfOld = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
    /**
     * ISO pattern with milliseconds and a literal Z. Locale.UK fixes how digits and symbols are
     * read, and the static block below makes the fields read as UTC, since the quoted Z is matched
     * as plain text and not as a zone.
     */
    public static final SimpleDateFormat sdfISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);

    static {
        // Without this, the fields would be read in the device time zone even though the text ends
        // in Z.
        sdfISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads a service date in the ISO format, else in the old one; null, with both errors logged,
     * when neither fits. SimpleDateFormat is not thread-safe, and pushed services and network
     * replies read dates at the same time, so one date is read at a time.
     */
    public static Date parseDate(String text) {
        // The lock on sdfISO also covers the sdfOld fallback inside it, so within parseDate both
        // formatters are used by one thread at a time.
        synchronized (sdfISO) {
            try {
                return sdfISO.parse(text);
            } catch (ParseException e) {
                // The ISO failure is logged even when the old format then succeeds, so an entry
                // here does not mean the date was lost.
                Log.e("", e.getMessage(), e);
                try {
                    return sdfOld.parse(text);
                } catch (ParseException e1) {
                    Log.e("", e1.getMessage(), e1);
                    // readServiceJSON stores this null as the service date instead of failing the
                    // whole reply.
                    return null;
                }
            }
        }
    }

    /**
     * One permit, shared by every signed call. addSessionParams takes it before reading the
     * sequence and signing, and httpExecute gives it back in its finally block. Between signing
     * and the end of the HTTP exchange, a second signed call therefore blocks in acquire.
     */
    private static Semaphore semaphore = new Semaphore(1);

    /**
     * Sends the pairs as a UTF-8 url-encoded form body. An encoding failure is rethrown as
     * NetException, so callers see a single type for transport problems.
     */
    private static HttpResponse post(String url, ArrayList<NameValuePair> params) throws NetException {
        HttpPost post = new HttpPost(url);
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            return httpExecute(post);
        } catch (UnsupportedEncodingException e) {
            throw new NetException(e.getMessage(), e);
        }
    }


    /**
     * A new DefaultHttpClient is built for each request, and both timeouts are set on it before
     * execute, so calls share no client between them.
     */
    private static HttpResponse httpExecute(HttpUriRequest httpUriRequest) throws NetException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), CONNECTION_SO_TIMEOUT);

        HttpResponse response;
        try {
            response = httpclient.execute(httpUriRequest);
        } catch (ClientProtocolException e) {
            throw new NetException(e.getMessage(), e);
        } catch (IOException e) {
            throw new NetException(e.getMessage(), e);
        } finally {
            // Runs on success and on every failure, returning the permit taken in
            // addSessionParams. The release happens only when no permit is free, which keeps the
            // count at most one.
            if (semaphore.availablePermits() == 0)
                semaphore.release();
        }

        // The body has not been read yet; readJSON reads and consumes it.
        return response;
    }

    /**
     * Reads the whole body into one string, then decides by status code. Above 500 is a
     * ServerException without parsing. Exactly 500 is parsed and turned into an exception by
     * readError. Any other code, 4xx included, is returned as a normal object. A body whose top
     * value is not a JSON object, or that does not parse, becomes a ServerException.
     */
    private static JSONObject readJSON(HttpResponse res) throws ServerException, NetException {
        HttpEntity entity = res.getEntity();
        StringBuilder sb = new StringBuilder();
        try {
            // readLine strips line breaks, so a reply spread over several lines is joined into one
            // string, which still parses since JSON needs no line breaks. A missing entity fails
            // here and also ends up as NetException.
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
        } catch (Exception ex) {
            Log.e("", ex.getMessage(), ex);
            // A body cut off in transit is a network error, not a server reply.
            throw new NetException(ex.getMessage(), ex);
        } finally {
            try {
                if (entity != null) {
                    // Consuming the entity releases the response stream whether or not reading
                    // worked. A failure here is only logged, so it cannot replace the earlier
                    // result or exception.
                    entity.consumeContent();
                }
            } catch (IOException e) {
                Log.e("", e.getMessage(), e);
            }
        }
        try {
            // For example, 502 or 503 gives a ServerException with the code in its message, and
            // the body is ignored.
            if (res.getStatusLine().getStatusCode() > 500)
                throw new ServerException("Server error code: " + res.getStatusLine().getStatusCode());
            JSONObject result = (JSONObject) new JSONTokener(sb.toString()).nextValue();
            // readError always throws, so for a 500 reply the return below is never reached.
            if (res.getStatusLine().getStatusCode() == 500)
                readError(result);
            return result;
        } catch (ClassCastException e) {
            Log.e("", e.getMessage(), e);
            throw new ServerException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * Must be the last parameter step of every signed call, because the signature covers only the
     * pairs present when it is computed; a pair added later would reach the server unsigned. The
     * session id goes in before the permit is taken, while the sequence and signature are added
     * while holding it. The permit stays taken until httpExecute finishes. A null loginBean is
     * refused before anything is added.
     */
    private static void addSessionParams(ArrayList<NameValuePair> params, LoginBean loginBean) throws ServerException {
        if (loginBean == null)
            throw new SessionException("loginBean is null");
        try {
            params.add(new BasicNameValuePair("sessionid", loginBean.getSessionId()));
            // Blocks here while another signed request is between signing and the end of its HTTP
            // exchange.
            semaphore.acquire();
            params.add(new BasicNameValuePair("sequence", String.valueOf(loginBean.getSequence())));
            // Signs the list as it stands: method, the call's own fields, sessionid and sequence,
            // but not sig itself.
            params.add(new BasicNameValuePair("sig", getSignature(params, loginBean.getSessionSecret())));
        } catch (NoSuchAlgorithmException e) {
            throw new ServerException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * Turns the error body of a 500 reply into an exception and never returns normally.
     * NetResponse.CODE_SESSION gives SessionException, any other integer gives an APIException
     * carrying that code, and a body without an integer code gives a ServerException.
     */
    private static void readError(JSONObject object) throws ServerException, NetException {
        try {
            int code = object.getInt("code");
            if (code == NetResponse.CODE_SESSION)
                throw new SessionException();
            throw new APIException(code);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * Each pair becomes name=value, and the strings are sorted in natural String order. They are
     * then joined with no separator and the session secret is appended, before the result goes
     * through MD5.md5 and Hex.toHexadecimal. Example: method=json, id=42, sessionid=abc,
     * sequence=7 sort to id=42, method=json, sequence=7, sessionid=abc, giving
     * id=42method=jsonsequence=7sessionid=abc followed by the secret. Sorting makes the order of
     * adding irrelevant. The values are the raw ones, not the url-encoded body.
     */
    private static String getSignature(ArrayList<NameValuePair> params, String sessionSecret) throws NoSuchAlgorithmException {
        ArrayList<String> pairs = new ArrayList<String>();
        for (NameValuePair nameValuePair : params) {
            pairs.add(nameValuePair.getName() + "=" + nameValuePair.getValue());
        }
        String[] sortedPairs = pairs.toArray(new String[pairs.size()]);
        Arrays.sort(sortedPairs);
        StringBuilder sb = new StringBuilder();

        for (String st : sortedPairs)
            sb.append(st);
        sb.append(sessionSecret);

        return Hex.toHexadecimal(MD5.md5(sb.toString()));
    }

    /**
     * Sends msisdn, password and version without session fields and expects id, sessionId and
     * sessionSecret back; a missing one becomes a ServerException. The sequence is not set here,
     * so the returned bean keeps whatever LoginBean starts with.
     */
    public static LoginBean login(String login, String password, int version) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("msisdn", login));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("version", String.valueOf(version)));
        // Since no permit was taken for this call, the release check in httpExecute finds the
        // permit free in the normal case and leaves it as it is.
        HttpResponse res = post(urlBase + "/taxi/login", params);
        JSONObject json = readJSON(res);
        LoginBean result = new LoginBean();
        try {
            result.setId(json.getString("id"));
            result.setSessionId(json.getString("sessionId"));
            result.setSessionSecret(json.getString("sessionSecret"));
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
        return result;
    }

    public static void logout(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/logout", params);
        // The reply's content is discarded; readJSON is called only so that error statuses and
        // error bodies still throw.
        readJSON(res);
    }

    /**
     * Builds a taxi, or returns null for a null object. Missing text fields become "" through
     * optString, except photo, which stays null when absent. Billing and location are set only
     * when their objects exist, while car and address are always set, as empty beans when absent.
     * Missing coordinates read as NaN, and missing car flags as false.
     */
    private static TaxiBean readTaxiJSON(JSONObject taxiJson) throws JSONException {
        TaxiBean taxi;
        if (taxiJson == null)
            taxi = null;
        else {
            taxi = new TaxiBean();
            taxi.setId(taxiJson.optString("id"));
            taxi.setMsisdn(taxiJson.optString("msisdn"));
            taxi.setEmail(taxiJson.optString("email"));
            taxi.setName(taxiJson.optString("name"));
            taxi.setLicense(taxiJson.optString("license"));
            taxi.setLicenseCity(taxiJson.optString("licenseCity"));
            taxi.setPhoto(taxiJson.optString("photo", null));
            // A missing status or regstatus reaches the enum lookups as "".
            taxi.setStatus(TaxiStatus.getByDbCode(taxiJson.optString("status")));
            taxi.setRegisterStatus(TaxiRegisterStatus.getByDbCode(taxiJson.optString("regstatus")));

            JSONObject billingJSON = taxiJson.optJSONObject("billing");
            if (billingJSON != null) {
                BillingBean billing = new BillingBean();
                billing.setBillingName(billingJSON.optString("name"));
                billing.setBillingAddress(billingJSON.optString("address"));
                billing.setCif(billingJSON.optString("cif"));
                billing.setBankAccount(billingJSON.optString("bankAccount"));
                taxi.setBilling(billing);
            }

            JSONObject taxiLocationJSON = taxiJson.optJSONObject("location");
            if (taxiLocationJSON != null) {
                LocationBean taxiLocation = new LocationBean();
                taxiLocation.setLat(taxiLocationJSON.optDouble("latitude"));
                taxiLocation.setLon(taxiLocationJSON.optDouble("longitude"));
                taxi.setLocation(taxiLocation);
            }

            JSONObject carJSON = taxiJson.optJSONObject("car");
            CarBean carbean = new CarBean();
            if (carJSON != null) {
                carbean.setPlate(carJSON.optString("plate"));
                carbean.setBrand(carJSON.optString("brand"));
                carbean.setModel(carJSON.optString("model"));
                carbean.setCreditcard(carJSON.optBoolean("creditCard"));
                carbean.setEurotaxi(carJSON.optBoolean("eurotaxi"));
            }
            // Set even when the reply had no car object, so readers of the bean get an empty
            // CarBean and not a missing one.
            taxi.setCar(carbean);

            JSONObject addressJSON = taxiJson.optJSONObject("address");
            AddressBean addressBean = new AddressBean();
            if (addressJSON != null) {
                addressBean.setStreet(addressJSON.optString("street"));
                addressBean.setCity(addressJSON.optString("city"));
                addressBean.setPostalCode(addressJSON.optString("pc"));
            }
            taxi.setAddress(addressBean);
        }
        return taxi;
    }

    /**
     * id and name are required and throw JSONException when absent. The other fields default to
     * "", 0 or false.
     */
    private static BusinessBean readBusinessJSON(JSONObject json) throws JSONException {
        BusinessBean businessBean = new BusinessBean();
        businessBean.setId(json.getInt("id"));
        businessBean.setName(json.getString("name"));
        businessBean.setPhoto(json.optString("photo"));
        businessBean.setFleet(json.optInt("fleet"));
        businessBean.setMsisdn(json.optString("msisdn"));
        businessBean.setPool(json.optBoolean("pool"));
        businessBean.setZone(json.optBoolean("zone"));
        return businessBean;
    }

    /**
     * id and msisdn are required; a missing name becomes "".
     */
    private static UserBean readUserJSON(JSONObject userJson) throws JSONException {
        UserBean userBean = new UserBean();
        userBean.setId(userJson.getString("id"));
        userBean.setMsisdn(userJson.getString("msisdn"));
        userBean.setName(userJson.optString("name"));
        return userBean;
    }

    /**
     * Requires pickuppoint with latitude, longitude and address, plus date, id and status. Any one
     * missing throws JSONException, which callers turn into a ServerException or a list cut short.
     * An unparsable date is stored as null through parseDate. Optional flags default to false, and
     * specialdestination and stop default to 0. Taxi, user and business are read only when their
     * objects are present.
     */
    private static ServiceBean readServiceJSON(JSONObject json) throws JSONException {
        ServiceBean result = new ServiceBean();
        LocationBean pickup = new LocationBean();
        JSONObject pickupJSON = json.getJSONObject("pickuppoint");
        pickup.setLat(pickupJSON.getDouble("latitude"));
        pickup.setLon(pickupJSON.getDouble("longitude"));
        pickup.setAddress(pickupJSON.getString("address"));

        result.setDate(parseDate(json.getString("date")));

        result.setPickup(pickup);
        result.setServiceId(json.getString("id"));
        result.setStatus(ServiceStatus.getByCode(json.getString("status")));
        result.setDetails(json.optString("details"));
        result.setScheduled(json.optBoolean("scheduled"));
        result.setCreditCard(json.optBoolean("creditCard"));
        result.setEurotaxi(json.optBoolean("eurotaxi"));
        result.setPool(json.optBoolean("pool"));
        // When specialdestination is absent, code 0 is passed to getByCode.
        result.setSpecialDestination(ServiceSpecialDestination.getByCode(json.optInt("specialdestination")));
        result.setStopId(json.optInt("stop"));

        JSONObject taxiJson = json.optJSONObject("taxi");
        if (taxiJson != null)
            result.setTaxi(readTaxiJSON(taxiJson));

        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null)
            result.setUser(readUserJSON(userJson));

        JSONObject businessJson = json.optJSONObject("business");
        if (businessJson != null)
            result.setBusiness(readBusinessJSON(businessJson));

        return result;
    }

    /**
     * Every field has a default: id, fleet, range and num default to 0, and name to "". location
     * is handed to readLocationJSON as optJSONObject returns it.
     */
    private static StopBean readStopJSON(JSONObject json) {
        StopBean stopBean = new StopBean();
        stopBean.setId(json.optInt("id"));
        stopBean.setName(json.optString("name"));
        stopBean.setLocation(readLocationJSON(json.optJSONObject("location")));
        stopBean.setFleet(json.optInt("fleet", 0));
        stopBean.setRange(json.optInt("range", 0));
        stopBean.setNum(json.optInt("num", 0));
        return stopBean;
    }

    /**
     * id and num default to 0, and name and color to "". The vertex list is set only when a vertex
     * array is present. Each vertex needs lat and lng keys, spelled differently from the latitude
     * and longitude used for locations. A missing key throws JSONException.
     */
    private static ZoneBean readZoneJSON(JSONObject json) throws JSONException {
        ZoneBean zoneBean = new ZoneBean();
        zoneBean.setId(json.optInt("id"));
        zoneBean.setNum(json.optInt("num"));
        zoneBean.setName(json.optString("name"));
        zoneBean.setColor(json.optString("color"));

        ArrayList<VertexBean> vertexList = new ArrayList<VertexBean>();
        JSONArray jarray = json.optJSONArray("vertex");
        if (jarray != null) {
            JSONObject t;
            VertexBean v;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                v = new VertexBean();
                v.setLat(t.getDouble("lat"));
                v.setLng(t.getDouble("lng"));
                vertexList.add(v);
            }
            zoneBean.setVertexList(vertexList);
        }
        return zoneBean;
    }

    /**
     * Every field is optional: address becomes "" and the coordinates NaN when absent.
     */
    private static LocationBean readLocationJSON(JSONObject json) {
        LocationBean locationBean = new LocationBean();
        locationBean.setAddress(json.optString("address"));
        locationBean.setLat(json.optDouble("latitude"));
        locationBean.setLon(json.optDouble("longitude"));
        return locationBean;
    }

    /**
     * Every field is optional: id becomes 0, title and text "", and a missing status reaches
     * MessageStatus.getByCode as "".
     */
    private static MessageBean readMessageJSON(JSONObject json) {
        MessageBean messageBean = new MessageBean();
        messageBean.setTitle(json.optString("title"));
        messageBean.setText(json.optString("text"));
        messageBean.setId(json.optInt("id"));
        messageBean.setStatus(MessageStatus.getByCode(json.optString("status")));
        return messageBean;
    }

    /**
     * The whole reply object is read as the taxi, so readTaxiJSON receives the object readJSON
     * produced, not a nested field.
     */
    public static TaxiBean getTaxiInfo(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/get", params);
        JSONObject json = readJSON(res);

        try {
            return readTaxiJSON(json);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * The reply object itself is the business; a missing id or name becomes a ServerException.
     */
    public static BusinessBean getBusinessInfo(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/businessget", params);
        JSONObject json = readJSON(res);
        try {
            return readBusinessJSON(json);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * Coordinates are sent as String.valueOf text, so 41.3851 becomes "41.3851" and NaN becomes
     * "NaN". Longitude goes under the key long, and the status goes by its getDbCode.
     */
    public static void sendStatus(double lat, double lon, TaxiStatus status, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        params.add(new BasicNameValuePair("long", String.valueOf(lon)));
        params.add(new BasicNameValuePair("status", status.getDbCode()));

        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/status", params);
        readJSON(res);
    }

    /**
     * host, port, id and token are all required, and any one missing becomes a ServerException.
     * Nothing here connects to the returned host; it is only parsed.
     */
    public static LoginPushBean tokenPush(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/pushtoken", params);
        JSONObject json = readJSON(res);
        try {
            LoginPushBean result = new LoginPushBean();
            result.setHost(json.getString("host"));
            result.setPort(json.getInt("port"));
            result.setId(json.getString("id"));
            result.setToken(json.getString("token"));
            return result;
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * The service id is added before addSessionParams, so it is covered by the signature.
     * acceptServiceScheduled differs only in the path.
     */
    public static void acceptService(String serviceId, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", serviceId));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/serviceaccept", params);
        readJSON(res);
    }

    public static void acceptServiceScheduled(String serviceId, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", serviceId));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicescheduledaccept", params);
        readJSON(res);
    }

    /**
     * The whole reply is read as a service; a missing required service field becomes a
     * ServerException.
     */
    public static ServiceBean getService(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/serviceget", params);
        JSONObject json = readJSON(res);
        try {
            return readServiceJSON(json);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * Sends only method and the session fields; as in logout, the reply is read only for its
     * errors.
     */
    public static void cancelService(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicecancel", params);
        readJSON(res);
    }

    public static void clientNotFound(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/serviceclientnf", params);
        readJSON(res);
    }

    public static void beginService(LoginBean loginBean) throws NetException, ServerException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicebegin", params);
        readJSON(res);
    }

    public static void finishService(LoginBean loginBean) throws NetException, ServerException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicefinish", params);
        readJSON(res);
    }

    /**
     * Takes loginBean before serviceId, the reverse of acceptService; the id is added ahead of the
     * session fields so that it is signed.
     */
    public static void beginServiceScheduled(LoginBean loginBean, String serviceId) throws NetException, ServerException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", serviceId));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicescheduledbegin", params);
        readJSON(res);
    }

    /**
     * Errors from readJSON (network, server, session, API) are thrown. Anything wrong after that,
     * such as no taxi array, a non-object element or a bad field, is only logged, and the taxis
     * read before the failure are returned, possibly as an empty list.
     */
    public static ArrayList<TaxiBean> getTaxisAround(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/aroundget", params);
        JSONObject json = readJSON(res);
        ArrayList<TaxiBean> result = new ArrayList<TaxiBean>();
        try {
            // A reply without this key throws here, which yields an empty list and not an error.
            JSONArray jarray = json.getJSONArray("taxi");
            JSONObject t;
            TaxiBean taxiBean;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                taxiBean = readTaxiJSON(t);
                result.add(taxiBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Follows the list pattern of getTaxisAround with the service array. An element missing a
     * required service field, for example date or pickuppoint, ends the loop at that element.
     */
    public static ArrayList<ServiceBean> getServiceHistoryList(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicehistorylist", params);
        JSONObject json = readJSON(res);
        ArrayList<ServiceBean> result = new ArrayList<ServiceBean>();
        try {
            JSONArray jarray = json.getJSONArray("service");
            JSONObject s;
            ServiceBean serviceBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                serviceBean = readServiceJSON(s);
                result.add(serviceBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same reading as getServiceHistoryList, under a different path.
     */
    public static ArrayList<ServiceBean> getServiceScheduledList(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicescheduledlist", params);
        JSONObject json = readJSON(res);
        ArrayList<ServiceBean> result = new ArrayList<ServiceBean>();
        try {
            JSONArray jarray = json.getJSONArray("service");
            JSONObject s;
            ServiceBean serviceBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                serviceBean = readServiceJSON(s);
                result.add(serviceBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same reading as getServiceHistoryList, under a different path.
     */
    public static ArrayList<ServiceBean> getServicePoolList(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/servicepoollist", params);
        JSONObject json = readJSON(res);
        ArrayList<ServiceBean> result = new ArrayList<ServiceBean>();
        try {
            JSONArray jarray = json.getJSONArray("service");
            JSONObject s;
            ServiceBean serviceBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                serviceBean = readServiceJSON(s);
                result.add(serviceBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads the stop array. Any exception raised while reading an element ends the loop, and the
     * stops read before it are kept.
     */
    public static ArrayList<StopBean> getStopList(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/stoplist", params);
        JSONObject json = readJSON(res);
        ArrayList<StopBean> result = new ArrayList<StopBean>();
        try {
            JSONArray jarray = json.getJSONArray("stop");
            JSONObject s;
            StopBean stopBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                stopBean = readStopJSON(s);
                result.add(stopBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * vertexs is sent as "1" or "0" and is signed. A zone whose vertex lacks lat or lng ends the
     * loop there.
     */
    public static ArrayList<ZoneBean> getZoneList(boolean getVertexes, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("vertexs", getVertexes ? "1" : "0"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/zonelist", params);
        JSONObject json = readJSON(res);
        ArrayList<ZoneBean> result = new ArrayList<ZoneBean>();
        try {
            JSONArray jarray = json.getJSONArray("zone");
            JSONObject s;
            ZoneBean zoneBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                zoneBean = readZoneJSON(s);
                result.add(zoneBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the taxis in the reply's taxi array and not a StopBean. The stop id goes out as
     * decimal text and is signed.
     */
    public static ArrayList<TaxiBean> getStop(int id, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/stopget", params);
        JSONObject json = readJSON(res);
        ArrayList<TaxiBean> result = new ArrayList<TaxiBean>();
        try {
            JSONArray jarray = json.getJSONArray("taxi");
            JSONObject t;
            TaxiBean taxiBean;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                taxiBean = readTaxiJSON(t);
                result.add(taxiBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same as getStop for a zone id and path.
     */
    public static ArrayList<TaxiBean> getZone(int id, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/zoneget", params);
        JSONObject json = readJSON(res);
        ArrayList<TaxiBean> result = new ArrayList<TaxiBean>();
        try {
            JSONArray jarray = json.getJSONArray("taxi");
            JSONObject t;
            TaxiBean taxiBean;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                taxiBean = readTaxiJSON(t);
                result.add(taxiBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Check-in replies with a taxi list, read the same way as getStop; the id is part of the
     * signed pairs.
     */
    public static ArrayList<TaxiBean> stopCheckIn(int id, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/stopcheckin", params);
        JSONObject json = readJSON(res);
        ArrayList<TaxiBean> result = new ArrayList<TaxiBean>();
        try {
            JSONArray jarray = json.getJSONArray("taxi");
            JSONObject t;
            TaxiBean taxiBean;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                taxiBean = readTaxiJSON(t);
                result.add(taxiBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same as stopCheckIn for zones.
     */
    public static ArrayList<TaxiBean> zoneCheckIn(int id, LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/zonecheckin", params);
        JSONObject json = readJSON(res);
        ArrayList<TaxiBean> result = new ArrayList<TaxiBean>();
        try {
            JSONArray jarray = json.getJSONArray("taxi");
            JSONObject t;
            TaxiBean taxiBean;
            for (int i = 0; i < jarray.length(); i++) {
                t = jarray.getJSONObject(i);
                taxiBean = readTaxiJSON(t);
                result.add(taxiBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sends no id; only error replies matter.
     */
    public static void stopCheckOut(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/stopcheckout", params);
        readJSON(res);
    }

    /**
     * Same as stopCheckOut under the zone path.
     */
    public static void zoneCheckOut(LoginBean loginBean) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/zonecheckout", params);
        readJSON(res);
    }

    /**
     * The minimize pair is added only when true, so the signed set differs between the two modes.
     * When false, nothing is sent rather than "0".
     */
    public static ArrayList<MessageBean> getMessageList(LoginBean loginBean, boolean minimize) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        if (minimize)
            params.add(new BasicNameValuePair("minimize", "1"));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/messagelist", params);
        JSONObject json = readJSON(res);
        ArrayList<MessageBean> result = new ArrayList<MessageBean>();
        try {
            JSONArray jarray = json.getJSONArray("message");
            JSONObject s;
            MessageBean messageBean;
            for (int i = 0; i < jarray.length(); i++) {
                s = jarray.getJSONObject(i);
                messageBean = readMessageJSON(s);
                result.add(messageBean);
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * The status is sent by its getCode text, not by the getDbCode used for taxi statuses in
     * sendStatus.
     */
    public static void updateMessage(LoginBean loginBean, int id, MessageStatus status) throws ServerException, NetException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "json"));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        params.add(new BasicNameValuePair("status", status.getCode()));
        addSessionParams(params, loginBean);
        HttpResponse res = post(urlBase + "/taxi/messageupdate", params);
        readJSON(res);
    }

}
