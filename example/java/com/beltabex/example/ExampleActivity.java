/*
 * Runs a key through its whole life from one screen. onCreate puts a fragment holder above a
 * fixed-size KeyFetcherView and asks KeyGenerator for a key. The issued key is stored and handed
 * to the fragment, which loads it by room first. Its first success flips byNumber and loads again
 * by number, and its second success starts drawAndCancel. drawAndCancel fetches the same key with
 * KeyFetcher, paints it on the card on the UI thread and then revokes it. Every onError goes
 * through fail, which overwrites outcome.
 */
package com.beltabex.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltabex.sdk.R;
import com.beltabex.sdk.domain.pojo.QRCode;
import com.beltabex.sdk.fetcher.KeyFetcher;
import com.beltabex.sdk.fetcher.KeyGenerator;
import com.beltabex.sdk.fetcher.KeyInvalid;
import com.beltabex.sdk.fetcher.listener.KeyFetcherListener;
import com.beltabex.sdk.fetcher.listener.KeyGeneratorListener;
import com.beltabex.sdk.fetcher.listener.KeyInvalidListener;
import com.beltabex.sdk.view.fragment.KeyFetcherFragment;
import com.beltabex.sdk.view.listener.KeyFetcherViewListener;
import com.beltabex.sdk.view.widget.KeyFetcherView;

/**
 * A host app's screen: it issues a key for a room, shows it in KeyFetcherFragment by room and then
 * by number, draws it in a KeyFetcherView, and cancels it, printing what each listener got.
 */
public class ExampleActivity extends FragmentActivity {
    /**
     * Every request below uses these same values, so the fragment, generator, fetcher and
     * canceller all address the same id, token, community and room.
     */
    static final String ID = "10001", TOKEN = "example-token", MOBILE = "13800138000", COMMUNITY = "C001", ROOM = "0301";
    static final String START = "2026-12-14 08:00", END = "2026-12-14 20:00";

    KeyFetcherFragment fragment;
    KeyFetcherView card;
    /** "cancelled" at the end, or what failed. */
    volatile String outcome;
    /**
     * Set in KeyGenerator's callback before the fragment is asked for anything. drawAndCancel and
     * cancel read it, so they work only after that callback has run.
     */
    private String key;
    /**
     * False while the fragment's room load is pending. It is set on the first success, so the
     * second success ends the fragment phase instead of looping.
     */
    private boolean byNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        FrameLayout holder = new FrameLayout(this);
        // A generated id lets the fragment transaction below name this holder as its container.
        holder.setId(View.generateViewId());
        screen.addView(holder);
        card = new KeyFetcherView(this);
        // The 360 x 640 pixel size matches what ExampleRun measures and lays out before it draws
        // the card off-screen.
        screen.addView(card, new LinearLayout.LayoutParams(360, 640));
        setContentView(screen);

        fragment = new KeyFetcherFragment();
        fragment.setListener(new KeyFetcherViewListener() {
            @Override
            public void onSuccess() {
                // The fragment's view sits inside the holder, so the activity's findViewById
                // reaches the room text it shows.
                String room = ((TextView) findViewById(R.id.key_room)).getText().toString();
                System.out.println("fragment, by " + (byNumber ? "number" : "room") + ": onSuccess, shows " + room);
                if (!byNumber) {
                    byNumber = true;
                    fragment.requestKeyById();
                } else {
                    drawAndCancel();
                }
            }

            @Override
            public void onError(String message, int code) {
                fail("fragment", message, code);
            }
        }).setId(ID).setToken(TOKEN).setMobile(MOBILE).setCommunityNo(COMMUNITY).setRoomNo(ROOM)
                .setStartTime(START).setEndTime(END);
        getSupportFragmentManager().beginTransaction().add(holder.getId(), fragment).commit();

        // The generator's listener may be called off the main thread, so the key is only stored
        // here and the fragment is touched inside runOnUiThread.
        new KeyGenerator(ID, TOKEN, COMMUNITY, new KeyGeneratorListener() {
            @Override
            public void onSuccess(final String issued) {
                System.out.println("KeyGenerator: onSuccess, key " + issued);
                key = issued;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setNo stores the number that requestKeyById uses on the second pass, and
                        // requestKey starts the room pass.
                        fragment.setNo(issued).requestKey();
                    }
                });
            }

            @Override
            public void onError(String message, int code) {
                fail("KeyGenerator", message, code);
            }
        }).create(MOBILE, ROOM, START, END);
    }

    private void drawAndCancel() {
        new KeyFetcher(ID, TOKEN).getById(COMMUNITY, key, new KeyFetcherListener() {
            @Override
            public void onSuccess(final QRCode code) {
                System.out.println("KeyFetcher: onSuccess, QR data " + code.getData() + ", address " + code.getAddress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        card.setRoom(code.getAddress());
                        card.setLogo(code.getLogo());
                        card.setCommercial(code.getCommercial());
                        card.setShowLogo(true);
                        // The QR image is built from the key text before it is made visible. The
                        // logo and commercial are addresses that the card fetches itself.
                        card.updateQRCode(code.getData());
                        card.setShowQRCode(true);
                        // The key is revoked only after the card shows it. Revoking it is the last
                        // step, and its success is what sets outcome to "cancelled".
                        cancel();
                    }
                });
            }

            @Override
            public void onError(String message, int code) {
                fail("KeyFetcher", message, code);
            }
        });
    }

    private void cancel() {
        new KeyInvalid(ID, TOKEN).cancelById(key, new KeyInvalidListener() {
            @Override
            public void onSuccess() {
                System.out.println("KeyInvalid: onSuccess, key " + key + " cancelled");
                outcome = "cancelled";
            }

            @Override
            public void onError(String message, int code) {
                fail("KeyInvalid", message, code);
            }
        });
    }

    /**
     * Any non-null outcome ends ExampleRun's wait, so the first failure stops the run unless a
     * later write replaces it.
     */
    private void fail(String who, String message, int code) {
        outcome = who + ": onError " + code + " " + message;
        System.out.println(outcome);
    }
}
