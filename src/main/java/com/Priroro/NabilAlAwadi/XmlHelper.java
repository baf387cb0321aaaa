package com.Priroro.NabilAlAwadi;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utilities class with static methods for reading XML.
 */
public final class XmlHelper
{

    /**
     * Reads the text of the current element and moves past its end tag.
     *
     * @param parser XmlPullParser positioned on a start tag
     * @return text of the element
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // nextText requires the parser to be on a start tag and leaves it on the matching end tag;
        // the extra nextTag call runs only if it ended elsewhere.
        String text = parser.nextText();
        if (parser.getEventType() != XmlPullParser.END_TAG)
        {
            parser.nextTag();
        }
        return text;
    }

    /**
     * Gets an attribute value from the current tag, ignoring case of the name.
     *
     * @param parser XmlPullParser for which we get attribute
     * @param attribute String attribute that we get
     * @return attribute value, or an empty String if the name is empty or not found
     */
    public static String readAttribute(XmlPullParser parser, String attribute)
    {

        // An empty string, not null, is returned for a missing or empty name, so callers can use
        // the result without a null check.
        String result = "";
        if (attribute == null || "".equals(attribute))
        {
            return result;
        }

        final int i = parser.getAttributeCount();
        for (int j = 0; j < i; j++)
        {
            if (attribute.equalsIgnoreCase(parser.getAttributeName(j)))
            {
                result = parser.getAttributeValue(j);
                break;
            }
        }
        return result;
    }

}
