/*
 * Checks the helpers and views the reading screens depend on, each test calling them directly
 * without starting a flow. The date tests call FormatUtils statically, the chip-support test
 * gathers ChipUtils callbacks after running the main looper, and the instruction tests build
 * carousel and instruction views on a bare activity. data() gives each view the same phone antenna
 * position, and assertPage checks the pager page together with its dots.
 */
package com.pelmelin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.results.NFCChipSupport;
import com.pelmelin.core.utils.ChipUtils;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.animations.LastPageInstruction;
import com.pelmelin.nfc.animations.NfcInstructionView;
import com.pelmelin.nfc.animations.PhotoPageInstruction;
import com.pelmelin.nfc.components.InstructionCarousel;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the NFC read screens rest on: date formats, chip support, instruction paging. */
@RunWith(RobolectricTestRunner.class)
public class NfcReadRulesTest {

    @Test
    public void datesAreReorderedJoinedAndParsedByTheConfiguredFormat() throws Exception {
        // Both six-digit input formats are reordered into YYMMDD, year first.
        assertEquals("991231", FormatUtils.formatDateToYYMMDD(DateFormat.DDMMYY, "311299"));
        assertEquals("991231", FormatUtils.formatDateToYYMMDD(DateFormat.MMDDYY, "123199"));

        Configuration configuration = new Configuration(); // DDMMYY with "."
        // Six digits come out as two-digit day, month and year joined by the default dot.
        assertEquals("31.12.99", FormatUtils.formatDate(configuration, "991231"));
        // Eight digits keep the four-digit year.
        assertEquals("31.12.1999", FormatUtils.formatDate(configuration, "19991231"));
        configuration.setDateFormat(DateFormat.YYMMDD);
        assertEquals("99.12.31", FormatUtils.formatDate(configuration, "991231"));
        // An input of neither length is returned unchanged.
        assertEquals("9912", FormatUtils.formatDate(configuration, "9912"));
        // Null gives an empty string, not an exception.
        assertEquals("", FormatUtils.formatDate(configuration, null));

        // Only day-first text with dots and a four-digit year parses.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1999-12-31"), FormatUtils.formatStringToDate("31.12.1999"));
        // Another separator or a two-digit year gives null rather than an exception.
        assertNull(FormatUtils.formatStringToDate("31-12-1999"));
        assertNull(FormatUtils.formatStringToDate("31.12.99"));
    }

    /**
     * The answers arrive by callback, so they are gathered in a map keyed by type plus country and
     * read only after the looper has run.
     */
    @Test
    public void withoutALookupAnswerOnlyKnownChiplessDocumentsHaveNoChip() {
        ReadIDSession session = new ReadIDSession();
        Map<String, NFCChipSupport> answers = new LinkedHashMap<>();
        for (String[] document : new String[][]{{"ID", "FRA"}, {"CR", "FRA"}, {"VS", "NLD"}, {"ID", "NLD"}, {"P", "NLD"}}) {
            ChipUtils.getNFCChipSupport(RuntimeEnvironment.getApplication(), session, new DocumentInfo(document[0], document[1], "850412", "310101", null),
                    support -> answers.put(document[0] + document[1], support));
        }
        // A null document is answered too, as UNKNOWN.
        ChipUtils.getNFCChipSupport(RuntimeEnvironment.getApplication(), session, null, support -> answers.put("none", support));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the three chipless cases get NO_NFC_CHIP; the Dutch ID and passport and the null
        // document stay UNKNOWN.
        assertEquals(Map.of("IDFRA", NFCChipSupport.NO_NFC_CHIP, "CRFRA", NFCChipSupport.NO_NFC_CHIP, "VSNLD", NFCChipSupport.NO_NFC_CHIP,
                "IDNLD", NFCChipSupport.UNKNOWN, "PNLD", NFCChipSupport.UNKNOWN, "none", NFCChipSupport.UNKNOWN), answers);
    }

    @Test
    public void carouselPagesFollowTheDocumentAndWrapAround() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InstructionCarousel carousel = new InstructionCarousel(activity);
        ViewPager pager = carousel.findViewById(R.id.vpCarousel);
        ViewGroup dots = carousel.findViewById(R.id.llCarouselProgress);
        View back = carousel.findViewById(R.id.ibBack);
        View next = carousel.findViewById(R.id.ibNext);

        carousel.setData(data(InternalDocumentType.PASSPORT, DocNFCLocation.PASSPORT_FRONT_MIDDLE));
        // A passport with its chip at the front middle has six pages, one dot each.
        assertEquals(6, carousel.getSize());
        assertEquals(6, dots.getChildCount());
        // Back from page 0 wraps to the last page, and next from the last wraps to page 0.
        back.performClick();
        assertPage(5, pager, dots);
        next.performClick();
        assertPage(0, pager, dots);
        next.performClick();
        next.performClick();
        assertPage(2, pager, dots);

        carousel.setData(data(InternalDocumentType.PASSPORT, DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE));
        // New data with fewer pages keeps the current page when it still exists.
        assertEquals(5, carousel.getSize());
        assertPage(2, pager, dots);
        carousel.setData(data(InternalDocumentType.DRIVERS_LICENSE, DocNFCLocation.PASSPORT_FRONT_MIDDLE));
        // With two pages the pager returns to page 0, and next is still shown because paging
        // wraps.
        assertEquals(2, carousel.getSize());
        assertPage(0, pager, dots);
        assertEquals(View.VISIBLE, next.getVisibility());
        carousel.setData(data(InternalDocumentType.ID_CARD, DocNFCLocation.PASSPORT_FRONT_MIDDLE));
        assertEquals(3, carousel.getSize());

        // Taken off the screen and shown again with new data, a swipe still moves the dots.
        activity.setContentView(carousel);
        ((ViewGroup) carousel.getParent()).removeView(carousel);
        // After being re-added to the window, setting the page must still select the matching dot.
        activity.setContentView(carousel);
        carousel.setData(data(InternalDocumentType.ID_CARD, DocNFCLocation.PASSPORT_FRONT_MIDDLE));
        pager.setCurrentItem(2);
        assertPage(2, pager, dots);
    }

    /** On the last-page instruction the phone meets the passport at its antenna, as on the photo page. */
    @Test
    public void lastPagePhoneTouchesAtItsAntenna() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float[] touchPointY = new float[2];
        NfcInstructionView[] pages = {new PhotoPageInstruction(activity), new LastPageInstruction(activity)};
        for (int i = 0; i < pages.length; i++) {
            pages[i].updateWithData(data(InternalDocumentType.PASSPORT, DocNFCLocation.PASSPORT_FRONT_MIDDLE));
            // Both pages are measured at 400 by 600 so their touch points are comparable.
            pages[i].measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            // Child 1 of the page's second child is the phone view; its touchPoint field is read
            // by reflection.
            View phone = ((ViewGroup) pages[i].getChildAt(1)).getChildAt(1);
            touchPointY[i] = ((View) ReflectionHelpers.getField(phone, "touchPoint")).getTranslationY();
        }
        assertTrue("BACK_TOP_MIDDLE is above the middle", touchPointY[0] < 0);
        // Within half a pixel of the photo-page position.
        assertEquals(touchPointY[0], touchPointY[1], 0.5f);
    }

    private static NFCAnimationViewData data(InternalDocumentType type, DocNFCLocation docLocation) {
        // Every test uses the same phone antenna position; only the document type and chip
        // location vary.
        return new NFCAnimationViewData(type, DeviceNFCLocation.BACK_TOP_MIDDLE, docLocation);
    }

    private static void assertPage(int page, ViewPager pager, ViewGroup dots) {
        assertEquals(page, pager.getCurrentItem());
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Exactly one dot, the one at the current page, is selected.
            assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
        }
    }
}
