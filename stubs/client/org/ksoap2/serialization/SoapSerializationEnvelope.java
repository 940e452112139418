// Stand-in for ksoap2-android (not served on Maven Central): SoapSerializationEnvelope, request and parsed answer.
package org.ksoap2.serialization;

import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;
    public boolean dotNet;
    /** Element name "namespace:name" -> class, as registered by addMapping (the wire format carries no types). */
    protected Hashtable<String, Class> classMap = new Hashtable<String, Class>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class clazz) {
        // The mapping is only recorded: the stub transport never reads an answer into the mapped
        // class, while ksoap2 does.
        classMap.put(namespace + ":" + name, clazz);
    }

    /** The first child of the operation's response element (its Result), or null if it has none. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }
}
