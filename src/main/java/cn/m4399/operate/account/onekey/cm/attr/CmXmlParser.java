/*
 * Walks a compiled XML resource, loaded through Res, one event at a time. Each start tag whose
 * "id" attribute holds a non-zero resource id goes to every CmAttr that accepts that id. parse is
 * the entry point: it delegates to parseImpl and only prints stack traces on XML or IO errors, so
 * callers get no failure signal.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CmXmlParser {

    /**
     * Returns the resource id of the first attribute named "id", or 0 when the tag has no such
     * attribute or its value is not a resource reference; a result of 0 means the tag is skipped.
     */
    static int getAttrId(XmlResourceParser parser) {
        final int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }

        return 0;
    }

    private void parseImpl(int xml, CmAttr... attrs) throws XmlPullParserException, IOException {
        XmlResourceParser initParser = Res.resource().getXml(xml);
        // The loop starts at the parser's current event and calls next only at the end of each
        // pass, so the first event is examined too; more than one CmAttr may accept the same tag.
        while (initParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (initParser.getEventType() == XmlPullParser.START_TAG) {
                final int attrId = getAttrId(initParser);
                if (attrId != 0) {
                    for (CmAttr attr : attrs) {
                        if (attr.acceptable(attrId)) {
                            attr.accept(initParser);
                        }
                    }
                }
            }
            initParser.next();
        }
    }

    public void parse(int xml, CmAttr... attrs) {
        try {
            parseImpl(xml, attrs);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
