// Stand-in for an obfuscated XML-to-JSON converter (b.a.a.b_2 with its builder b_2.a_2).
// new b_2.a_2(xml).a() parses the XML (android XmlPullParser); a() gives it as an org.json
// JSONObject and toString() as JSON text. The root element becomes {"rootName": value}; an
// element with neither attributes nor child elements becomes its trimmed text; any other element
// becomes an object holding its attributes, its children by tag name (a JSONArray when a name
// repeats) and its non-empty text under "content". Values are kept as strings.
package b.a.a;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class b_2 {

    private final JSONObject mJson;

    private b_2(JSONObject json) {
        mJson = json;
    }

    public JSONObject a() {
        return mJson;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    public static class a_2 {
        private final String mXml;

        public a_2(String xml) {
            mXml = xml;
        }

        public b_2 a() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(mXml));
                JSONObject result = new JSONObject();
                int event = parser.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = parser.next();
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    result.put(name, readElement(parser));
                }
                return new b_2(result);
            } catch (XmlPullParserException e) {
                throw new IllegalArgumentException("Bad XML: " + e.getMessage(), e);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        // Called on a START_TAG; returns after its matching END_TAG.
        private static Object readElement(XmlPullParser parser)
                throws XmlPullParserException, IOException, JSONException {
            JSONObject obj = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                obj.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Object child = readElement(parser);
                    Object existing = obj.opt(name);
                    if (existing == null) {
                        obj.put(name, child);
                    } else if (existing instanceof JSONArray) {
                        ((JSONArray) existing).put(child);
                    } else {
                        JSONArray list = new JSONArray();
                        list.put(existing);
                        list.put(child);
                        obj.put(name, list);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document");
                }
            }
            String content = text.toString().trim();
            if (obj.length() == 0) {
                return content;
            }
            if (content.length() > 0) {
                obj.put("content", content);
            }
            return obj;
        }
    }
}
