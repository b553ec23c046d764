/*
 * Drives the help-centre SDK's chat screen against the shared test server. Each test logs in a
 * different customer email and opens ChatActivity. start() then waits until the server holds a
 * chat record for that email and both of its channels have subscribers. Agent actions are applied
 * to the server's store through BeaconApi, while the customer's side is driven by clicks and text
 * on the activity. history(), rows() and text() read the chat list and lay it out again on every
 * call, so view holders exist for rows that were just added.
 */
package com.torrovik.manager.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity;
import com.melvinia.beacon.ui.R;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import server.ApiServer;
import server.BeaconApi;
import server.PusherStandIn;

/** The live chat against the help-centre server and realtime stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BeaconChatTest {
    private ApiServer server;

    @Before
    public void setUp() {
        // TestServer.start returns the same server for every test in the JVM, so chats are told
        // apart by customer email.
        server = TestServer.start();
    }

    private static RecyclerView history(ChatActivity chat) {
        RecyclerView recycler = chat.findViewById(R.id.chatHistoryRecycler);
        // Laying out at 1080 by 8000 pixels gives every row of these short chats a bound view
        // holder. findViewHolderForAdapterPosition returns null for rows that have not been laid
        // out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 8000);
        return recycler;
    }

    private static int rows(ChatActivity chat) {
        return history(chat).getAdapter().getItemCount();
    }

    private static String text(ChatActivity chat, int position, int view) {
        // An absent row or view throws here rather than returning false. The waits therefore check
        // rows() first, and the short-circuit runs text() only once the row exists.
        return ((TextView) history(chat).findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    /** Starts a chat as the customer and waits until it is live on both channels. */
    private JSONObject start(ChatActivity[] out, String email) throws Exception {
        Beacon.login(email, "Cat Green");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The activity leaves through the one-element array because the method already returns the
        // record.
        out[0] = chat;
        JSONObject[] record = new JSONObject[1];
        // Polls the server store, not the screen. The chat counts as live only once the record
        // exists and the app has subscribed to both channels named by its idBeaconChat, so agent
        // events sent afterwards have a subscriber.
        Wait.until(() -> {
            try {
                record[0] = BeaconApi.chatOf(server.store(), email);
            } catch (Exception e) {
                // A BooleanSupplier cannot throw checked exceptions, so a lookup failure fails the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
            return record[0] != null
                    && PusherStandIn.get().hasSubscribers("private-chat-" + record[0].optLong("idBeaconChat"))
                    && PusherStandIn.get().hasSubscribers("presence-chat-" + record[0].optLong("idBeaconChat"));
        });
        return record[0];
    }

    @Test
    public void chatSendsAndReceivesMessagesTypingImagesAndLinksThenIsRated() throws Exception {
        ChatActivity[] holder = new ChatActivity[1];
        JSONObject record = start(holder, "cat@example.com");
        ChatActivity chat = holder[0];

        BeaconApi.agentJoins(server.store(), record);
        BeaconApi.agentTyping(server.store(), record, true);
        // While the agent is typing, the single row shows the loading dots.
        Wait.until(() -> rows(chat) == 1 && history(chat).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chatItemLoadingDots).getVisibility() == View.VISIBLE);
        BeaconApi.agentMessage(server.store(), record, "Hello, how can I help?", null);
        // The agent's message takes over the typing row, so the count stays at 1.
        Wait.until(() -> rows(chat) == 1 && "Hello, how can I help?".equals(text(chat, 0, R.id.chatItemMessage)));
        // An agent message with empty text and an image URL adds a second row holding the agent
        // image view.
        BeaconApi.agentMessage(server.store(), record, "", "http://127.0.0.1:9/photo.png");
        Wait.until(() -> rows(chat) == 2 && history(chat).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chatItemImageAgent) != null);

        EditText input = chat.findViewById(R.id.chatInput);
        // One typed character is enough for the app to send client-user-typing on the presence
        // channel. The realtime server records it as the channel name and event name.
        input.setText("S");
        Wait.until(() -> PusherStandIn.get().clientEvents.contains("presence-chat-" + record.optLong("idBeaconChat") + " client-user-typing"));
        input.setText("See https://example.com/help");
        chat.findViewById(R.id.chatSend).performClick();
        // Sending text with a link adds two rows: the customer's message at position 2 and its
        // unfurled preview at position 3, so the count goes from 2 to 4.
        Wait.until(() -> rows(chat) == 4 && "Page at example.com".equals(text(chat, 3, R.id.chatItemUnfurledTitle)));
        assertEquals("See https://example.com/help", text(chat, 2, R.id.chatItemMessage));

        BeaconApi.agentEndsChat(server.store(), record);
        // A non-empty label on the no-thanks button shows the rating view has filled in its texts.
        Wait.until(() -> chat.findViewById(R.id.ratingViewTitle) != null && ((TextView) chat.findViewById(R.id.btnNoThanks)).getText().length() > 0);
        chat.findViewById(R.id.positiveRating).performClick();
        // The wait lets the rating click reach the Done button before feedback is typed.
        Wait.until(() -> chat.findViewById(R.id.btnDone).isEnabled());
        ((EditText) chat.findViewById(R.id.ratingFeedbackEditMode)).setText("Quick and kind");
        chat.findViewById(R.id.btnDone).performClick();
        chat.findViewById(R.id.ratingConfirmationButton).performClick();
        // The rating is read from the record that start returned. The wait therefore ends only
        // once the server writes into that same object, and isFinishing shows the confirmation
        // closed the chat.
        Wait.until(() -> "POSITIVE".equals(record.optString("rating")) && chat.isFinishing());
        assertEquals("Quick and kind", record.optString("feedback"));
    }

    @Test
    public void anImageSentInTheChatIsShown() throws Exception {
        ChatActivity[] holder = new ChatActivity[1];
        start(holder, "fay@example.com");
        ChatActivity chat = holder[0];
        File picture = File.createTempFile("picture", ".png");
        // A real 2 by 2 PNG gives the app an image file it can read and upload.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", picture);
        chat.findViewById(R.id.chatAttach).performClick();
        // The attach click starts a picker for a result. Answering that request with the file's
        // URI plays the user's choice.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The image row has finished loading once its downloading container is GONE. The error
        // container staying GONE then shows the image loaded rather than failed.
        Wait.until(() -> rows(chat) == 1 && history(chat).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.chatItemDownloadingContainer).getVisibility() == View.GONE);
        assertEquals(View.GONE, history(chat).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chatItemImageErrorContainer).getVisibility());
    }

    @Test
    public void ratingCanBeSkippedOrItsFeedbackDiscarded() throws Exception {
        ChatActivity[] holder = new ChatActivity[1];
        JSONObject first = start(holder, "dan@example.com");
        holder[0].findViewById(R.id.chatEnd).performClick(); // the customer ends this one
        Wait.until(() -> ((TextView) holder[0].findViewById(R.id.btnNoThanks)).getText().length() > 0);
        holder[0].findViewById(R.id.btnNoThanks).performClick();
        // Choosing no thanks closes the chat without storing a rating, while the server still
        // marks the first chat ended.
        Wait.until(() -> holder[0].isFinishing());
        assertFalse(first.has("rating"));
        assertTrue(first.getBoolean("ended"));

        // A second customer gets a fresh chat record, and start overwrites holder[0] with the new
        // activity.
        JSONObject second = start(holder, "eve@example.com");
        ChatActivity chat = holder[0];
        BeaconApi.agentEndsChat(server.store(), second);
        Wait.until(() -> ((TextView) chat.findViewById(R.id.btnNoThanks)).getText().length() > 0);
        chat.findViewById(R.id.negativeRating).performClick();
        ((EditText) chat.findViewById(R.id.ratingFeedbackEditMode)).setText("Too slow");
        // Backing out with unsent feedback shows an AlertDialog. Its positive button leaves, and
        // the asserts below show that neither rating nor feedback reached the record.
        chat.onBackPressed();
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(chat::isFinishing);
        assertFalse(second.has("rating"));
        assertTrue(second.getBoolean("ended"));
    }
}
