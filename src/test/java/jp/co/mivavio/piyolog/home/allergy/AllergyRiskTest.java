/*
 * Walks the allergy-risk check through its real activities, building each one from the intent the
 * previous screen fired. questions() goes from the start screen to the question screen, and
 * result() goes from the question screen to the result screen. Before each test a local ApiServer
 * is started, api.server.url points at it, and one baby born in March is stored; after each test
 * the property is cleared and the server stopped. The judgments that result screens send are read
 * back from the server's recorded allergy surveys. The tests cover the two risk levels and what is
 * sent, when the result button is enabled, and the survey page address.
 */
package jp.co.mivavio.piyolog.home.allergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import app.common.HashUtil;
import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.home.allergy.risk.AllergyRiskActivity;
import jp.co.mivavio.piyolog.home.allergy.risk.AllergyRiskQuestionActivity;
import jp.co.mivavio.piyolog.home.allergy.risk.AllergyRiskResultActivity;
import jp.co.mivavio.piyolog.home.allergy.risk.AllergyRiskSelectionView;
import jp.co.mivavio.piyolog.home.allergy.survey.AllergySurveyActivity;
import server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start screen, the questions, the result with its level,
 * the judgment sent to the server, and the survey page.
 */
@RunWith(RobolectricTestRunner.class)
public class AllergyRiskTest {

    /**
     * Started in seed and stopped in stop, so each test talks to a server started for it.
     */
    private ApiServer server;

    @Before
    public void seed() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName("user-1");
        realm.copyToRealm(profile);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId("user-1");
        baby.setNickname("Hana");
        // The birth month, 3, is what the high-risk judgment carries as birthday_month.
        baby.setBirthday(20240315);
        realm.copyToRealm(baby);
        realm.commitTransaction();
    }

    @After
    public void stop() {
        System.clearProperty("api.server.url");
        // The property is cleared before the server goes down, so nothing later picks up the old
        // address.
        server.stop();
    }

    /**
     * The view behind id is cast to TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the question's YES or NO button the way a user would, so the screen's own listeners
     * update states and the result button.
     */
    private static void answer(Activity activity, int id, boolean yes) {
        AllergyRiskSelectionView view = activity.findViewById(id);
        (yes ? view.getYesButton() : view.getNoButton()).performClick();
    }

    /**
     * The six questions that are always required; the itchy-rash follow-up is left out because it
     * is required only after a YES to the rash question.
     */
    private static final int[] SIX = {R.id.isFirstChildSelectionView, R.id.fatherHasAtopicSelectionView,
            R.id.motherHasAtopicSelectionView, R.id.motherHasAllergySelectionView,
            R.id.siblingsHaveAllergySelectionView, R.id.hasRashSelectionView};

    /** From the start screen's button to the question screen. */
    private AllergyRiskQuestionActivity questions() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AllergyRiskActivity.class).putExtra("baby_id", "baby-1");
        AllergyRiskActivity first = Robolectric.buildActivity(AllergyRiskActivity.class, start).setup().get();
        assertTrue(text(first, R.id.birthdayLabel).startsWith("Hana\n"));
        first.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(first).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AllergyRiskQuestionActivity.class, next).setup().get();
    }

    /**
     * Clicks show-result and builds the result screen from the intent it launched for a result.
     */
    private AllergyRiskResultActivity result(AllergyRiskQuestionActivity questions) {
        questions.findViewById(R.id.showResultButton).performClick();
        Intent next = shadowOf(questions).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AllergyRiskResultActivity.class, next).setup().get();
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s, until the server holds count surveys, then
     * returns whatever it has, so a shortfall shows up in the caller's size assertion.
     */
    private List<JSONObject> surveys(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.allergySurveys().size() < count; i++) Thread.sleep(20);
        return server.allergySurveys();
    }

    @Test
    public void twoAnswerSetsGiveTwoLevelsAndAreSent() throws Exception {
        // All NO, born in March: score 0.
        AllergyRiskQuestionActivity low = questions();
        for (int id : SIX) answer(low, id, false);
        AllergyRiskResultActivity lowResult = result(low);
        assertEquals("Low risk", text(lowResult, R.id.riskLabel));
        assertEquals("about 10%", text(lowResult, R.id.percentageLabel));

        // Mother's allergy 3 + siblings' allergy 4 + rash 8 = 15, with consent to trace.
        AllergyRiskQuestionActivity high = questions();
        // NO to first child, father's atopy and mother's atopy; YES to the other three: mother's
        // allergy, siblings' allergy and rash.
        for (int id : SIX) answer(high, id, id != R.id.isFirstChildSelectionView && id != R.id.fatherHasAtopicSelectionView
                && id != R.id.motherHasAtopicSelectionView);
        // The YES to the rash makes the itchy-rash follow-up required, so it is answered before
        // the result.
        answer(high, R.id.itchyRashSelectionView, true);
        ((CheckBox) high.findViewById(R.id.confirmCheckBox)).setChecked(true);
        AllergyRiskResultActivity highResult = result(high);
        assertEquals("High risk", text(highResult, R.id.riskLabel));

        List<JSONObject> sent = surveys(2);
        assertEquals(2, sent.size());
        // The two surveys are told apart by score, because their arrival order is not relied on.
        JSONObject first = sent.get(0).getInt("score") == 0 ? sent.get(0) : sent.get(1);
        JSONObject second = first == sent.get(0) ? sent.get(1) : sent.get(0);
        assertEquals("", first.getString("consent_key"));
        assertEquals(15, second.getInt("score"));
        assertEquals(3, second.getInt("birthday_month"));
        // The consent key is the MD5 of the baby id followed by a fixed suffix, computed with the
        // same HashUtil the app uses.
        assertEquals(HashUtil.md5("baby-1YOUR_SALT"), second.getString("consent_key"));
    }

    @Test
    public void resultWaitsForEveryRequiredAnswer() {
        AllergyRiskQuestionActivity q = questions();
        // Five of the six required questions answered; with the last one open, the result button
        // stays disabled.
        for (int i = 0; i < SIX.length - 1; i++) answer(q, SIX[i], false);
        assertFalse(q.findViewById(R.id.showResultButton).isEnabled());
        // A YES to the rash makes its follow-up required.
        answer(q, R.id.hasRashSelectionView, true);
        assertFalse(q.findViewById(R.id.showResultButton).isEnabled());
        answer(q, R.id.itchyRashSelectionView, true);
        assertTrue(q.findViewById(R.id.showResultButton).isEnabled());
        // A NO to the rash clears the follow-up and no longer asks for it.
        answer(q, R.id.hasRashSelectionView, false);
        AllergyRiskSelectionView itchy = q.findViewById(R.id.itchyRashSelectionView);
        // The follow-up's answer is reset to NONE and the view is disabled, so it no longer counts
        // toward the required set.
        assertEquals(AllergyRiskSelectionView.SelectionState.NONE, itchy.getState());
        assertFalse(itchy.isEnabled());
        assertTrue(q.findViewById(R.id.showResultButton).isEnabled());
    }

    @Test
    public void surveyOpensItsPageWithTheBirthday() {
        // The survey screen takes the baby id and the birthday as year-month text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllergySurveyActivity.class)
                .putExtra("baby_id", "baby-1").putExtra("birthday", "2024-03");
        AllergySurveyActivity survey = Robolectric.buildActivity(AllergySurveyActivity.class, intent).setup().get();
        // Runs what setup posted to the main looper, so the page load has happened before the last
        // loaded URL is read.
        ShadowLooper.idleMainLooper();
        WebView web = survey.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The form address is expected to end with the birthday text as its last query value.
        assertTrue(url, url.startsWith("https://docs.google.com/forms/") && url.endsWith("=2024-03"));
    }
}
