/*
 * Fills a ServiceBean from a SAX parse of an active service document. startElement pushes each
 * element's local name on a stack, clears the text buffer and creates the nested bean for a taxi,
 * business, user, pickup point or taxi location. characters accumulates text. endElement pops the
 * finished name and uses the name now on top, which is its parent, to choose which bean and field
 * receive the text.
 */
package com.alravia.android.xml;


import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.UserBean;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.enu.ServiceStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Controlador para parsear el xml de un servicio activo
 * 
 * 
 */
public class ServiceHandler extends DefaultHandler {

    /**
     * Local names of the open elements, innermost on top, with the "/" sentinel at the bottom. A
     * field is recognised only by its immediate parent, so deeper ancestry is never checked.
     */
    private Stack<String> stack = new Stack<String>();
    /**
     * Reset at each start tag, so it holds only the text of the element opened last. endElement
     * reads it before any later start tag can clear it.
     */
    private StringBuilder builder;
    
    private ServiceBean serviceBean = new ServiceBean();
    
    private static final String ROOT = "service";
    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String DETAILS = "details";
    private static final String SCHEDULED = "scheduled";
    private static final String POOL = "pool";
    private static final String EUROTAXI = "eurotaxi";
    private static final String CREDITCARD = "creditCard";
    private static final String SPECIAL_DESTINATION = "specialdestination";
    private static final String PICKUP_POINT = "pickuppoint";
    private static final String TAXI = "taxi";
    private static final String USER = "user";
    private static final String BUSINESS = "business";
    private static final String NAME = "name";
    private static final String MSISDN = "msisdn";
    private static final String ADDRESS = "address";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String KARMA = "karma";
    private static final String DATE = "date";
    private static final String LOCATION = "location";
    private static final String PHOTO ="photo";
    
    public ServiceHandler() {
        super();
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }
    
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
    
    @Override
    public void endElement(String p_uri, String localName, String qName) throws SAXException {
        super.endElement(p_uri, localName, qName);
        stack.pop();
        
        // Pop, then peek. For <service><taxi><name>A1</name>, ending name pops "name" and peeks
        // "taxi", so "A1" goes to the taxi's name.
        String parent = stack.peek();
        if (ROOT.equals(parent)) {
            if (ID.equals(localName)){
                serviceBean.setServiceId(builder.toString());
            } else if (STATUS.equals(localName)) {
                serviceBean.setStatus(ServiceStatus.getByCode(builder.toString()));
            } else if (DETAILS.equals(localName)) {
                serviceBean.setDetails(builder.toString());
            } else if (SCHEDULED.equals(localName)) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text, including empty text, gives false.
                serviceBean.setScheduled(Boolean.parseBoolean(builder.toString()));
            } else if (POOL.equals(localName)) {
                serviceBean.setPool(Boolean.parseBoolean(builder.toString()));
            } else if (EUROTAXI.equals(localName)) {
                serviceBean.setEurotaxi(Boolean.parseBoolean(builder.toString()));
            } else if (CREDITCARD.equals(localName)) {
                serviceBean.setCreditCard(Boolean.parseBoolean(builder.toString()));
            } else if (SPECIAL_DESTINATION.equals(localName)) {
                // parseInt throws NumberFormatException on empty or non-numeric text, which
                // escapes the SAX callbacks and stops the parse. The same holds for the business
                // id, the user karma and the latitude and longitude values.
                serviceBean.setSpecialDestination(ServiceSpecialDestination.getByCode(Integer.parseInt(builder.toString())));
            } else if (DATE.equals(localName)) {
                serviceBean.setDate(JSONManager.parseDate(builder.toString()));
            }
        } else if (TAXI.equals(parent)) {
            // Uses the TaxiBean created at the taxi start tag. A field element directly under taxi
            // can only end after that tag, so the bean is already set.
            TaxiBean taxiBean = serviceBean.getTaxi();
            if (NAME.equals(localName)) {
                taxiBean.setName(builder.toString());
            } else if (MSISDN.equals(localName)) {
                taxiBean.setMsisdn(builder.toString());
            } else if (ID.equals(localName)) {
            	taxiBean.setId(builder.toString());
            } else if (STATUS.equals(localName)) {
            	taxiBean.setStatus(TaxiStatus.getByDbCode(builder.toString()));
            }
        } else if (BUSINESS.equals(parent)) {
            BusinessBean businessBean = serviceBean.getBusiness();
            if (NAME.equals(localName)) {
                businessBean.setName(builder.toString());
            } else if (MSISDN.equals(localName)) {
                businessBean.setMsisdn(builder.toString());
            } else if (ID.equals(localName)) {
                businessBean.setId(Integer.parseInt(builder.toString()));
            } else if (PHOTO.equals(localName)) {
                businessBean.setPhoto(builder.toString());
            }
        } else if (USER.equals(parent)) {
            UserBean userBean = serviceBean.getUser();
            if (NAME.equals(localName)) {
            	userBean.setName(builder.toString());
            } else if (MSISDN.equals(localName)) {
            	userBean.setMsisdn(builder.toString());
            } else if (ID.equals(localName)) {
            	userBean.setId(builder.toString());
            } else if (KARMA.equals(localName)) {
            	userBean.setKarma(Integer.parseInt(builder.toString()));
            }
        } else if (LOCATION.equals(parent)) {
            // Matches any element named location, whatever encloses it, and writes into the
            // location of the taxi seen most recently.
            LocationBean location = serviceBean.getTaxi().getLocation();
            if (LATITUDE.equals(localName)) {
            	location.setLat(Double.valueOf(builder.toString()));
            } else if (LONGITUDE.equals(localName)) {
            	location.setLon(Double.valueOf(builder.toString()));
            }
        } else if (PICKUP_POINT.equals(parent)) {
            LocationBean locationBean = serviceBean.getPickup();
            if (LATITUDE.equals(localName)) {
                locationBean.setLat(Double.parseDouble(builder.toString()));
            } else if (LONGITUDE.equals(localName)) {
                locationBean.setLon(Double.parseDouble(builder.toString()));
            } else if (ADDRESS.equals(localName)) {
                locationBean.setAddress(builder.toString());
            }
        }
    }
    
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Sentinel that leaves a name to peek when the root element ends; without it, peek on the
        // emptied stack would throw EmptyStackException.
        stack.push("/");
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes p_attributes) throws SAXException {
        super.startElement(uri, localName, qName, p_attributes);
        builder = new StringBuilder();
        stack.push(localName);
        // A repeated taxi, business, user or pickuppoint element replaces the bean built from the
        // earlier one, so only the last occurrence survives.
        if (TAXI.equals(localName)) {
            serviceBean.setTaxi(new TaxiBean());
        } else if (BUSINESS.equals(localName)) {
            serviceBean.setBusiness(new BusinessBean());
        } else if (USER.equals(localName)) {
            serviceBean.setUser(new UserBean());
        } else if (PICKUP_POINT.equals(localName)) {
            serviceBean.setPickup(new LocationBean());
        } else if (LOCATION.equals(localName)) {
            // Attaches the new location to the taxi bean currently held, so a location element
            // needs a taxi start tag earlier in the document.
            serviceBean.getTaxi().setLocation(new LocationBean());
        }
    }
    
    /**
     * Obtiene el objeto parseado
     * 
     * @return el objeto parseado
     */
    public ServiceBean getServiceBean() {
        // Returns the instance the callbacks fill. If the parse stops early, only the fields seen
        // up to that point are set.
        return serviceBean;
    }
}
