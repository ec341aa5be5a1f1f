package com.zalnomex.facecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalnomex.facecall.CardBackImagePagerTest.Zoom;
import com.zalnomex.facecall.model.FCCDataCache;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The card back of a FaceCall contact or company, opened with the intent PictureZoomActivity builds.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBackFCCTest {

    private static final long NOW = System.currentTimeMillis();
    private Zoom zoom;

    @BeforeClass
    public static void startServer() {
        AppTestEnv.server();
    }

    @Before
    public void setUp() throws Exception {
        AppTestEnv.registeredUser("card.owner@example.com", "+61417000100", "Card Owner");
        zoom = Robolectric.buildActivity(Zoom.class).setup().get();
        AppTestEnv.manager(zoom);
    }

    /** Opens the card of a FaceCall contact with one number, as fccClicked does. */
    private ActivityController<CardBackFCCActivity> fccCard(FaceCallServer.Member m, FCCDataCache data) throws Exception {
        long id = AppTestEnv.addContact(m.name, m.mobileNational, null);
        zoom.fccClicked(CardBackImagePagerTest.TILE, data, id, CardBackImagePagerTest.lookupKey(id), m.name, "", null);
        ActivityController<CardBackFCCActivity> card = Robolectric.buildActivity(CardBackFCCActivity.class,
                shadowOf(zoom).getNextStartedActivityForResult().intent).setup();
        AppTestEnv.waitFor(() -> card.get().findViewById(R.id.contact_image) != null);
        return card;
    }

    private static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        return null;
    }

    private static <T> T tab(CardBackFCCActivity card, Class<T> type) {
        return child(card.getSupportFragmentManager().findFragmentByTag("CardBackFCCSlidingTabFragment"), type);
    }

    /** The markers of the map tab, or null while it shows no map. */
    private static List<Marker> markers(CardBackFCCActivity card) {
        SupportMapFragment map = child(tab(card, CardBackMapFragment.class), SupportMapFragment.class);
        return map == null || map.getMap() == null ? null : map.getMap().getMarkers();
    }

    private static void assertAt(LatLng expected, List<Marker> markers) {
        assertEquals(1, markers.size());
        assertEquals(expected.latitude, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(expected.longitude, markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void contactCardShowsRingerAndMapAndLeavesWithTheExitAnimation() throws Exception {
        FaceCallServer.Member hank = CardBackImagePagerTest.member("hank.silent@example.com", "+61417000205", "Hank");
        hank.ringerMode = 0;
        ActivityController<CardBackFCCActivity> controller = fccCard(hank,
                new FCCDataCache(hank.serverId, "-33.87", "151.21", "Town Hall", NOW));
        CardBackFCCActivity card = controller.get();
        Button call = card.findViewById(R.id.cb_button_fcc_start_call);
        AppTestEnv.waitFor(() -> call.getCompoundDrawables()[0] != null);
        Drawable ringer = call.getCompoundDrawables()[0];
        assertEquals(R.drawable.ic_lock_ringer_off, shadowOf(ringer).getCreatedFromResId());
        AppTestEnv.waitFor(() -> markers(card) != null);
        assertAt(new LatLng(-33.87, 151.21), markers(card));

        // After the activity is re-created, back on the first tab still closes the card.
        controller.recreate();
        CardBackFCCActivity again = controller.get();
        AppTestEnv.waitFor(() -> again.findViewById(R.id.contact_image) != null);
        again.onBackPressed();
        AppTestEnv.waitFor(again::isFinishing);
        assertTrue(again.findViewById(R.id.contact_image).getScaleX() < 1f);
        assertEquals(0, shadowOf(again).getResultCode());
    }

    @Test
    public void mapTabFetchesAMissingLocation() throws Exception {
        FaceCallServer.Member ivy = CardBackImagePagerTest.member("ivy.where@example.com", "+61417000206", "Ivy");
        ivy.latitude = "-37.81";
        ivy.longitude = "144.96";
        // Synced today without an address: the sync button fetches it.
        CardBackFCCActivity card = fccCard(ivy, new FCCDataCache(ivy.serverId, "0", "0", "", NOW)).get();
        assertNull(markers(card));
        card.findViewById(R.id.button_sync_address).performClick();
        AppTestEnv.waitFor(() -> markers(card) != null);
        assertAt(new LatLng(-37.81, 144.96), markers(card));

        // Synced more than a week ago: the card fetches it by itself.
        CardBackFCCActivity old = fccCard(ivy, new FCCDataCache(ivy.serverId, "0", "0", "", NOW - 8 * 86400000L)).get();
        AppTestEnv.waitFor(() -> markers(old) != null);
        assertAt(new LatLng(-37.81, 144.96), markers(old));
    }

    /** Taps the web tab and answers the page its WebView loads. */
    private static String webPage(CardBackFCCActivity card) {
        ViewPager pager = card.findViewById(R.id.sliding_tab_viewpager);
        ((ViewGroup) card.findViewById(R.id.sliding_tabs)).getChildAt(2).performClick();
        AppTestEnv.waitFor(() -> pager.getCurrentItem() == 2 && tab(card, CardBackFCCWebFragment.class) != null);
        WebView web = (WebView) tab(card, CardBackFCCWebFragment.class).getView();
        AppTestEnv.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void companyCardsShowTheirWebPage() throws Exception {
        // A company from the web search, without phone numbers.
        zoom.fccWebClicked(CardBackImagePagerTest.TILE,
                "{\"departmentName\":\"Acme\",\"www\":\"http://acme.example/\",\"i2conServerId\":77}", "Acme", null);
        CardBackFCCActivity card = Robolectric.buildActivity(CardBackFCCActivity.class,
                shadowOf(zoom).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("http://acme.example/", webPage(card));
        ViewPager pager = card.findViewById(R.id.sliding_tab_viewpager);
        card.onBackPressed();
        card.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        card.onBackPressed();
        assertTrue(card.isFinishing());

        // A FaceCall company: its page is the contact's Website row.
        FaceCallServer.Member shop = CardBackImagePagerTest.member("shop@example.com", "+61417000207", "Shop");
        FCCDataCache data = new FCCDataCache(shop.serverId, "0", "0", "", NOW);
        data.setSyncVersion(777888);
        CardBackFCCActivity company = fccCard(shop, data).get();
        ContentValues website = new ContentValues();
        website.put(Data.RAW_CONTACT_ID, company.getIntent().getLongExtra("contactID", 0));
        website.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        website.put(Website.URL, "http://shop.example/");
        company.getContentResolver().insert(Data.CONTENT_URI, website);
        assertEquals("http://shop.example/", webPage(company));
    }
}
