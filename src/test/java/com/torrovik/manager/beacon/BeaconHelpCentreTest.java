/*
 * Drives the help-centre SDK's home, article, contact form and conversation screens against the
 * shared test server, checking both the screens and the records the server stores. Robolectric
 * records an activity's started intents without launching them. next() therefore pulls the intent
 * for a given screen, and the test opens it as the following activity. rows() and row() lay out a
 * RecyclerView so its count and view holders can be read. The server outlives each test, so tests
 * that write conversations use their own customer email, and onlyConversation() filters by it.
 */
package com.torrovik.manager.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity;
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.ui.R;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import server.ApiServer;
import server.BeaconApi;

/** The help-centre screens, against the help-centre server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeaconHelpCentreTest {
    /**
     * Intent extra that names the conversation a ConversationActivity shows.
     */
    private static final String CONVERSATION_ID = "com.melvinia.beacon.CONVERSATION_ID";
    private ApiServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    private static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName(), intent);
        return intent;
    }

    private static int rows(Activity activity, int list) {
        RecyclerView recycler = activity.findViewById(list);
        // A measure spec of 0 is UNSPECIFIED, which is enough for a layout pass. With no adapter
        // set yet the count is 0, so the waits keep polling instead of failing.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // Exact 1080 by 5000 pixel specs bind view holders for every row these lists show. A row
        // outside that area would give a null holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The server is shared by the tests: each uses its own customer. */
    private JSONObject onlyConversation(String customer) throws Exception {
        List<JSONObject> mine = new java.util.ArrayList<>();
        for (JSONObject c : server.store().all("beaconConversation")) if (customer.equals(c.getString("customer"))) mine.add(c);
        // Exactly one conversation per customer is expected, so reusing an email across tests
        // fails here.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    @Test
    public void homeListsArticlesSearchesOpensOneTakesFeedbackAndLeadsToTheContactForm() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        Wait.until(() -> rows(home, R.id.homeArticles) == 5); // four articles and "can't find an answer?"

        EditText search = home.findViewById(R.id.homeSearch);
        search.setText("receipts");
        // The search is triggered through the editor action, as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows remain: the matching article at 0 and the closing row at 1, which the
        // can't-find click below relies on.
        Wait.until(() -> rows(home, R.id.homeArticles) == 2);

        row(home, R.id.homeArticles, 0).findViewById(R.id.articleContainer).performClick();
        // The article click only records an intent; the test opens ArticleActivity with it.
        ArticleActivity article = open(ArticleActivity.class, next(home, ArticleActivity.class));
        Wait.until(() -> ((TextView) article.findViewById(R.id.articleText)).getText().toString().contains("Printing receipts"));
        article.findViewById(R.id.articleHelpful).performClick();
        // Helpful feedback is checked in the server store: some beaconArticle record must reach a
        // helpful count of 1.
        Wait.until(() -> {
            for (JSONObject a : server.store().all("beaconArticle")) if (a.optInt("helpful") == 1) return true;
            return false;
        });

        row(home, R.id.homeArticles, 1).findViewById(R.id.cantFindAnswerButton).performClick();
        next(home, SendMessageActivity.class);
    }

    @Test
    public void contactFormShowsMissingFieldsThenSendsAMessageThatIsListedInPreviousConversations() throws Exception {
        Beacon.login("ann@example.com", "Ann Smith");
        HashMap<String, String> none = new HashMap<>();
        // Only the name is prefilled. Subject and message stay empty, so the first send reports
        // them.
        Beacon.addPreFilledForm(new PreFilledForm("Ann Smith", "", "", none));
        SendMessageActivity form = open(SendMessageActivity.class, null);
        EditText name = form.findViewById(R.id.sendMessageName);
        EditText subject = form.findViewById(R.id.sendMessageSubject);
        EditText message = form.findViewById(R.id.sendMessageText);
        LinearLayout customFields = form.findViewById(R.id.sendMessageCustomFields);
        // The form is ready once the prefilled name is shown and its one custom field view has
        // been added.
        Wait.until(() -> "Ann Smith".equals(name.getText().toString()) && customFields.getChildCount() == 1);

        form.findViewById(R.id.sendMessageSend).performClick();
        Wait.until(() -> subject.getError() != null && message.getError() != null);
        // The prefilled name satisfies its field, so only subject and message carry errors.
        assertEquals(null, name.getError());

        subject.setText("Printer");
        message.setText("It does not print");
        ((EditText) customFields.getChildAt(0)).setText("B-42");
        File file = File.createTempFile("receipt", ".txt");
        Files.write(file.toPath(), "receipt 42".getBytes());
        form.findViewById(R.id.sendMessageAttach).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The file comes back as the result of the form's picker request. The attachment label
        // then starts with the temp file's "receipt" prefix.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Wait.until(() -> ((TextView) form.findViewById(R.id.sendMessageAttachments)).getText().toString().startsWith("receipt"));

        form.findViewById(R.id.sendMessageSend).performClick();
        Wait.until(() -> form.isFinishing());
        JSONObject sent = onlyConversation("ann@example.com");
        assertEquals("Printer", sent.getString("subject"));
        // Custom field values are stored keyed by the field's id as a string, so the first stored
        // beaconCustomField gives the key.
        String field = String.valueOf(server.store().all("beaconCustomField").get(0).getLong("idBeaconCustomField"));
        assertEquals("B-42", sent.getJSONObject("customFields").getString(field));
        boolean attached = false;
        // The match is on the temp file's name, which File.createTempFile makes unique.
        for (JSONObject f : server.store().all("beaconFile")) attached |= f.getString("fileName").equals(file.getName());
        assertTrue(attached);

        // Sending started the previous-conversations screen, which lists this customer's one
        // conversation.
        ConversationActivity previous = open(ConversationActivity.class, next(form, ConversationActivity.class));
        Wait.until(() -> rows(previous, R.id.conversationList) == 1);
        assertEquals("Printer", ((TextView) row(previous, R.id.conversationList, 0).findViewById(R.id.previousConversationSubject)).getText().toString());
        row(previous, R.id.conversationList, 0).performClick();
        // Clicking the row starts a thread screen whose extra carries the stored conversation id
        // as a string.
        assertEquals(String.valueOf(sent.getLong("idBeaconConversation")), next(previous, ConversationActivity.class).getStringExtra(CONVERSATION_ID));
    }

    @Test
    public void conversationThreadShowsMoreAndTakesAReply() throws Exception {
        Beacon.login("bob@example.com", "Bob");
        SendMessageActivity form = open(SendMessageActivity.class, null);
        // Waiting for the custom field shows the form has loaded. The field is left empty, and the
        // send still finishes the form.
        Wait.until(() -> ((LinearLayout) form.findViewById(R.id.sendMessageCustomFields)).getChildCount() == 1);
        ((EditText) form.findViewById(R.id.sendMessageSubject)).setText("Roster");
        ((EditText) form.findViewById(R.id.sendMessageText)).setText("How do breaks work?");
        form.findViewById(R.id.sendMessageSend).performClick();
        Wait.until(() -> form.isFinishing());
        long id = onlyConversation("bob@example.com").getLong("idBeaconConversation");
        // Five agent replies plus the customer's message make six entries in the thread.
        for (int i = 1; i <= 5; i++) BeaconApi.agentReply(server.store(), id, "Answer " + i);

        ConversationActivity thread = open(ConversationActivity.class, new Intent().putExtra(CONVERSATION_ID, String.valueOf(id)));
        Wait.until(() -> rows(thread, R.id.conversationList) == 4); // three newest, then "show more"
        // The list runs newest first, so the last reply sits at position 0.
        assertEquals("Answer 5", ((TextView) row(thread, R.id.conversationList, 0).findViewById(R.id.threadBody)).getText().toString());
        row(thread, R.id.conversationList, 3).findViewById(R.id.showMore).performClick();
        // Show more replaces its own row with the rest, giving 6 rows with the oldest last, so
        // position 5 is the customer's first message.
        Wait.until(() -> rows(thread, R.id.conversationList) == 6);
        assertEquals("How do breaks work?", ((TextView) row(thread, R.id.conversationList, 5).findViewById(R.id.threadBody)).getText().toString());

        ((EditText) thread.findViewById(R.id.conversationReplyText)).setText("Thanks!");
        thread.findViewById(R.id.conversationReplySend).performClick();
        // After a reply the list is back to its first page of 4 rows with the reply at the top,
        // and the input field is cleared.
        Wait.until(() -> rows(thread, R.id.conversationList) == 4
                && "Thanks!".equals(((TextView) row(thread, R.id.conversationList, 0).findViewById(R.id.threadBody)).getText().toString()));
        assertEquals("", ((EditText) thread.findViewById(R.id.conversationReplyText)).getText().toString());
    }

    @Test
    public void backNavigationFollowsThePolicy() {
        HomeActivity home = open(HomeActivity.class, null);
        Wait.until(() -> rows(home, R.id.homeArticles) == 5); // the config (docs on) is fetched
        // Home does not handle up navigation, so the activity stays.
        assertFalse(home.onSupportNavigateUp());
        assertFalse(home.isFinishing());

        SendMessageActivity form = open(SendMessageActivity.class, null);
        assertTrue(form.onSupportNavigateUp()); // docs are on, so the form can go back
        assertTrue(form.isFinishing());

        ConversationActivity previous = open(ConversationActivity.class, null);
        // Even opened with no conversation id, the previous-conversations screen goes back on up.
        assertTrue(previous.onSupportNavigateUp());
        assertTrue(previous.isFinishing());
    }
}
