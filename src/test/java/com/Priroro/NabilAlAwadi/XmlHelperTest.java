/*
 * Tests XmlHelper's attribute and text reads on an Android pull parser. The helper parserOn places
 * the parser on the first start tag with the given name.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest
{
    private static XmlPullParser parserOn(String xml, String tag) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Matches the tag name case-sensitively and stops at the first match, so later elements of
        // the same name are never reached.
        while (!(parser.getEventType() == XmlPullParser.START_TAG && tag.equals(parser.getName())))
        {
            parser.next();
        }
        return parser;
    }

    @Test
    public void readAttributeIgnoresCaseAndGivesEmptyForAMissingOne() throws Exception
    {
        XmlPullParser parser = parserOn("<entry HREF=\"http://x/a.mp3\" title=\"A\"/>", "entry");
        // The attribute is written HREF but asked for as href, and TITLE is asked for though
        // written title: case is ignored both ways.
        assertEquals("http://x/a.mp3", XmlHelper.readAttribute(parser, "href"));
        assertEquals("A", XmlHelper.readAttribute(parser, "TITLE"));
        // An absent attribute gives an empty string, not null.
        assertEquals("", XmlHelper.readAttribute(parser, "missing"));
    }

    @Test
    public void readTextGivesTheTextAndLeavesTheParserPastTheElement() throws Exception
    {
        XmlPullParser parser = parserOn("<item><title>First</title><link>L</link></item>", "title");
        assertEquals("First", XmlHelper.readText(parser));
        // readText consumes the element's text and its end tag, leaving the parser on </title>.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("title", parser.getName());
        // So one nextTag reaches the sibling element with no extra skipping.
        parser.nextTag();
        assertEquals("link", parser.getName());
    }
}
