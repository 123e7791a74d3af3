/*
 * Tests Res's name-based lookups against the test app. Meta-data reads give the declared value or
 * an empty string, resource lookups give non-zero ids for shipped names and 0 for unknown ones,
 * styleable reads an int array from the R class of the context's package, and regTypeText labels
 * numeric codes.
 */
package com.meltafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;

import org.junit.Test;

public class ResTest extends SdkTestBase {
    @Test
    public void getMetaDataGivesTheDeclaredValueOrEmpty() {
        meta("ConfigURLs", "http://a|http://b");
        assertEquals("http://a|http://b", Res.getMetaData(activity, "ConfigURLs"));
        assertEquals("", Res.getMetaData(activity, "Missing"));
        // A null context gives an empty string rather than an exception.
        assertEquals("", Res.getMetaData(null, "ConfigURLs"));
    }

    @Test
    public void lookupsByNameFindShippedResourcesAndGiveZeroForUnknownNames() {
        assertNotEquals(0, Res.layout(activity, "sdk_loading"));
        assertNotEquals(0, Res.Id(activity, "txtmessage"));
        assertNotEquals(0, Res.style(activity, "module_loanding_dialog"));
        assertNotEquals(0, Res.get(activity, "sdk_uiprocess", "layout"));
        assertEquals(0, Res.layout(activity, "no_such_layout"));
        assertEquals(0, Res.drawable(activity, "no_such_drawable"));
        assertEquals(0, Res.color(activity, "no_such_color"));
        assertEquals(0, Res.raw(activity, "no_such_raw"));
        assertEquals(0, Res.anim(activity, "no_such_anim"));
        assertEquals(0, Res.attr(activity, "no_such_attr"));
        // getString resolves the text by name and gives an empty string for an unknown name.
        assertEquals("Google Play purchase failed", Res.getString(activity, "sdk_GPPurchaseError"));
        assertEquals("", Res.getString(activity, "no_such_string"));
        // Unlike the other lookups, string with a null context gives -1, not 0.
        assertEquals(-1, Res.string(null, "sdk_GPPurchaseError"));
    }

    @Test
    public void styleableReadsTheArrayOfThePackagesRClass() {
        // The overridden package name makes Res look in the R class of androidx.cardview.
        ContextWrapper cardView = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "androidx.cardview";
            }
        };
        assertArrayEquals(androidx.cardview.R.styleable.CardView, Res.styleable(cardView, "CardView"));
        assertNull(Res.styleable(cardView, "NoSuchStyleable"));
        // The activity's own package has no CardView styleable, so the result is null.
        assertNull(Res.styleable(activity, "CardView"));
    }

    @Test
    public void regTypeTextLabelsKnownCodesAndUnknownOthers() {
        assertEquals("Registration type 1", Res.regTypeText(activity, 1));
        assertEquals("Registration type 1000", Res.regTypeText(activity, 1000));
        assertEquals("Registration type 1001", Res.regTypeText(activity, 1001));
        assertEquals("Registration type 1003", Res.regTypeText(activity, 1003));
        assertEquals("Registration type 1007", Res.regTypeText(activity, 1007));
        // Code 2 is not among the labeled codes, so it reads as unknown.
        assertEquals("unknown", Res.regTypeText(activity, 2));
    }
}
