/*
 * Stand-in for the host platform's XML reader factory: a plain dom4j SAXReader.
 */
package kd.bos.util;

import org.dom4j.io.SAXReader;

public class SAXReaderUtil {

    public static SAXReader getSAXReader() {
        return new SAXReader();
    }
}
