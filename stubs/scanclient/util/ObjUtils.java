/* Stand-in for the scan client's utilities, which can't be had here. */
package scanclient.util;

import com.thoughtworks.xstream.XStream;

/** Objects to XML and back through XStream; the XML names the object's class. */
public class ObjUtils {

    private static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.allowTypesByWildcard(new String[] {"com.telnotra.**"});
    }

    public static String objToXml(Object obj) {
        return XSTREAM.toXML(obj);
    }

    public static Object objFromXml(String xml) {
        return XSTREAM.fromXML(xml);
    }
}
