/*
 * Pulls three text fields out of a SourceInfo XML stream into a new SourceInfo by walking the pull
 * parser's events once, up to END_DOCUMENT. Tags are matched by name at any depth, so the
 * enclosing element's name is never checked.
 */
package com.weldeno.utils;

import android.util.Xml;

import com.weldeno.moduel.init.SourceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class XmlUtil {

    /**
     * Reads &lt;SourceInfo&gt;&lt;userId/&gt;&lt;sourceId/&gt;&lt;version/&gt;&lt;/SourceInfo&gt;.
     * Malformed XML is reported as an IOException.
     */
    public static SourceInfo sourceInfodataParser(InputStream inputStream) throws IOException {
        // A field whose tag is absent keeps whatever SourceInfo starts with.
        SourceInfo info = new SourceInfo();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("userId".equals(name)) {
                        // nextText() leaves the parser on the element's END_TAG, so the next()
                        // below steps past it. It throws if the element holds child tags.
                        info.userId = parser.nextText().trim();
                    } else if ("sourceId".equals(name)) {
                        info.sourceId = parser.nextText().trim();
                    } else if ("version".equals(name)) {
                        info.version = parser.nextText().trim();
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Gives callers a single checked exception type, with the parser error as its cause.
            // The stream is not closed here; the caller owns it.
            throw new IOException("bad SourceInfo.xml", e);
        }
        return info;
    }
}
