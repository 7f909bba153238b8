package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;
import com.sun.net.httpserver.HttpServer;
import com.velvatra.ezfiles.user.UserTrialState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Premium job: home's premium entry opens PaymentESFileActivity. Without the remote free-trial
 * offer (off by default) the screen fetches no catalogue: it asks the licence server (base URL from
 * the "license_server_url" setting; the stand-in here refuses every request) nothing, builds no
 * billing client, shows no product, price or buy button, and the user stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as in a fresh process: LicenseManager keeps the first Application it is
// given, and in a shared sandbox that is an earlier test's, whose settings hold no server URL.
@Config(instrumentedPackages = "com.velvatra.ezfiles.license")
public class PremiumScreenTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startRefusingLicenceServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = "{\"code\":40301,\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void premiumScreenOffersNothingAndUserStaysUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("license_server_url", base).commit();

        AppLauncher.disconnectNetwork();
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
        shadowOf(main).clickMenuItem(R.id.menu_premium);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the premium entry starts no activity", next);
        assertEquals(PaymentESFileActivity.class.getName(), next.getComponent().getClassName());
        PaymentESFileActivity premium = Robolectric.buildActivity(PaymentESFileActivity.class, next).setup().get();

        assertEquals(context.getString(R.string.ul), premium.getTitle().toString());
        AppLauncher.idle();
        assertTrue("the screen asked the licence server " + requests, requests.isEmpty());
        assertEquals(View.GONE, premium.findViewById(R.id.payment_container).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.progress).getVisibility());
        assertFalse(UserTrialState.isTrialActive());
    }
}
