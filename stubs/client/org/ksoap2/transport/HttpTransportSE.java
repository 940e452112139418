// Stand-in for ksoap2-android (not served on Maven Central): HttpTransportSE, POSTs the SOAP 1.1 request
// with its SOAPAction over java.net.HttpURLConnection and parses the answer into SoapObject / SoapPrimitive.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = writeRequest((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // Quotes are added around the action, which ksoap2 sends as given; a null action
            // becomes "null" in quotes here, not an empty quoted string as in ksoap2.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            if (status != 200) {
                try {
                    parseResponse(envelope, answer);
                } catch (XmlPullParserException | RuntimeException e) {
                    // no envelope in the body
                }
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault) envelope.bodyIn;
                }
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            parseResponse(envelope, answer);
            // ksoap2's call does not throw for a fault; it leaves the SoapFault in bodyIn and
            // getResponse throws it. This stub throws it from call, here and above after an error
            // status.
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }

    // ---- request ----

    private static String writeRequest(SoapObject body) {
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"").append(SoapEnvelope.XSI).append("\" xmlns:d=\"").append(SoapEnvelope.XSD)
                .append("\" xmlns:c=\"").append(SoapEnvelope.ENC).append("\" xmlns:v=\"").append(SoapEnvelope.ENV)
                .append("\"><v:Header/><v:Body>");
        xml.append('<').append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace())).append("\">");
        writeProperties(xml, body);
        xml.append("</").append(body.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private static void writeProperties(StringBuilder xml, KvmSerializable object) {
        // One PropertyInfo for every index, as ksoap2 does: a getPropertyInfo that sets nothing keeps the last name.
        PropertyInfo info = new PropertyInfo();
        Hashtable table = new Hashtable();
        for (int i = 0; i < object.getPropertyCount(); i++) {
            object.getPropertyInfo(i, table, info);
            Object value = object.getProperty(i);
            // No xsi type attribute is written, whatever implicitTypes says, while ksoap2 types
            // each property unless implicitTypes is set.
            xml.append('<').append(info.name).append('>');
            if (value instanceof KvmSerializable) {
                writeProperties(xml, (KvmSerializable) value);
            } else if (value != null) {
                xml.append(escape(String.valueOf(value)));
            }
            xml.append("</").append(info.name).append('>');
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- response ----

    private static void parseResponse(SoapEnvelope envelope, byte[] answer) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(answer), null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
        // Skips a Header, if any, up to the Body.
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            envelope.bodyIn = null;
            return;
        }
        if ("Fault".equals(parser.getName()) && SoapEnvelope.ENV.equals(parser.getNamespace())) {
            SoapObject fault = readChildren(parser);
            envelope.bodyIn = new SoapFault(text(fault, "faultcode"), text(fault, "faultstring"));
        } else {
            envelope.bodyIn = readChildren(parser);
        }
    }

    private static String text(SoapObject fault, String name) {
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < fault.getPropertyCount(); i++) {
            fault.getPropertyInfo(i, null, info);
            if (name.equals(info.name)) {
                return String.valueOf(fault.getProperty(i));
            }
        }
        return null;
    }

    /** Reads the element at the parser into a SoapObject whose properties are its child elements, in order. */
    private static SoapObject readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), "anyType");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            object.addProperty(name, readElement(parser));
        }
        return object;
    }

    /** Child elements -> SoapObject; text only -> SoapPrimitive; nothing -> SoapObject with 0 properties. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        StringBuilder text = new StringBuilder();
        SoapObject object = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, "anyType");
                }
                String child = parser.getName();
                object.addProperty(child, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        return text.length() > 0 ? new SoapPrimitive(namespace, name, text.toString())
                : new SoapObject(namespace, "anyType");
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}
