/*
 * Shared help-centre UI pieces: the base activity with its theme and up navigation, brand colours,
 * the attachment file provider, error classification, coroutine contexts, a time throttle and
 * label texts. StringResolver serves labels from the latest map it was given and falls back to
 * built-in English defaults. It names the agent in the rating title by looking the agent up in the
 * datastore.
 */
package com.melvinia.beacon.internal.presentation.common

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.presentation.common.navigation.BackNavigationPolicy
import com.melvinia.beacon.internal.presentation.extensions.ui.isColorLight
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.sdk.core.di.BeaconKoinHolder
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import retrofit2.HttpException
import java.io.IOException

/**
 * Base of every help-centre screen. The up arrow shows where BackNavigationPolicy allows going back,
 * and goes back through it.
 */
internal abstract class BaseBeaconActivity : AppCompatActivity(), BeaconKoinHolder {
    /**
     * Lazy, so the Koin lookup happens on first use in onPostCreate, not when the activity is
     * constructed.
     */
    private val backNavigationPolicy by lazy { BackNavigationPolicy(getKoin().get()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window and views are built with the SDK theme.
        setTheme(com.melvinia.beacon.ui.R.style.HsBeacon_Theme)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so the action bar from the subclass layout exists by now; with no
        // action bar nothing happens.
        supportActionBar?.setDisplayHomeAsUpEnabled(backNavigationPolicy.isBackAllowed(this))
    }

    /**
     * handleBackPress runs only when back is allowed; otherwise false is returned and nothing
     * navigates.
     */
    override fun onSupportNavigateUp(): Boolean =
        backNavigationPolicy.isBackAllowed(this) && backNavigationPolicy.handleBackPress(this)

    /**
     * Closes the screen by default; subclasses can override it.
     */
    open fun navigateBack() = finish()
}

/** Colours taken from the Beacon's brand colour; text is white on dark brands, dark on light ones. */
class BeaconColors {
    /**
     * Used until setBrandColor is called.
     */
    private var brandColor = Color.parseColor("#1292EE")

    fun setBrandColor(color: Int) {
        brandColor = color
    }

    /**
     * The primary and activation colours are both the brand colour.
     */
    fun primaryColor(): Int = brandColor
    fun activationColor(): Int = brandColor
    fun textColor(): Int = if (isColorLight(brandColor)) Color.parseColor("#253545") else Color.WHITE
}

/** Shares the SDK's downloaded attachments with viewer apps. */
internal class BeaconFileProvider : FileProvider() {
    companion object {
        fun authoritySuffix() = ".beacon.fileprovider"
    }
}

/** Turns a failure into the error state a screen shows; a missing SDK set-up is fatal. */
internal class ErrorHandler {
    /**
     * Network and HTTP errors give a recoverable Error. SDK set-up errors and any other throwable
     * give FatalError.
     */
    fun handle(throwable: Throwable): ViewState.Error = when (throwable) {
        is SDKInitException -> ViewState.FatalError(throwable)
        is IOException, is HttpException -> ViewState.Error(throwable)
        else -> ViewState.FatalError(throwable)
    }
}

/**
 * Defaults are the main and IO dispatchers; other contexts can be passed in.
 */
internal class SchedulerProvider(
    val main: CoroutineContext = Dispatchers.Main,
    val io: CoroutineContext = Dispatchers.IO
)

/** Runs an action at most once per interval; triggers inside the interval are dropped. */
internal class TriggerThrottler(private val intervalMs: Long) {
    /**
     * Zero means never run, so the first trigger always runs.
     */
    private var lastRun = 0L

    @Synchronized
    fun trigger(action: () -> Unit) {
        val now = System.currentTimeMillis()
        // With intervalMs 1000, a trigger at t runs, one at t+400 is dropped and one at t+1000
        // runs. The action runs while the lock is held.
        if (lastRun == 0L || now - lastRun >= intervalMs) {
            lastRun = now
            action()
        }
    }
}

data class RelativeTimeStrings(
    val justNow: String,
    val minutesAgo: String,
    val hoursAgo: String,
    val daysAgo: String
)

/**
 * The texts the help centre shows: the Beacon config's labels, else the defaults below.
 */
class StringResolver(private val datastore: BeaconDatastore) {
    /**
     * updateLabels replaces this map as a whole; any key it lacks uses DEFAULTS.
     */
    private var labels: Map<String, String> = emptyMap()

    fun updateLabels(newLabels: Map<String, String>) {
        labels = newLabels
    }

    /**
     * getValue throws for a key with no default; every key used in this class has one.
     */
    private fun label(key: String) = labels[key] ?: DEFAULTS.getValue(key)

    fun tapToRetry() = label("tapToRetry")
    fun imageDownloadFailed() = label("imageDownloadFailed")
    fun downloading() = label("downloading")
    fun messagedLabel() = label("messaged")
    fun receivedLabel() = label("received")
    fun anonymousOwnerName() = label("anonymousOwner")
    fun showMoreLabel() = label("showMore")
    fun cantFindAnswerButtonText() = label("cantFindAnswerButton")
    fun cantFindAnswerMessage() = label("cantFindAnswer")
    /**
     * minutesAgo, hoursAgo and daysAgo are %d patterns that relativeTime fills with a count.
     */
    fun relativeTimeStrings() = RelativeTimeStrings(label("justNow"), label("minutesAgo"), label("hoursAgo"), label("daysAgo"))

    /**
     * Read on each access, so a later updateLabels shows up.
     */
    val feedbackHint get() = label("ratingFeedbackHint")
    val noThanksText get() = label("ratingNoThanks")
    val doneText get() = label("ratingDone")
    val confirmationTitle get() = label("ratingConfirmationTitle")
    val confirmationMessage get() = label("ratingConfirmationMessage")
    val confirmationButtonText get() = label("ratingConfirmationButton")

    /** Names the agent when the id (plain or "agent:<id>") is one of the Beacon's agents. */
    fun ratingTitleFor(agentId: String?): String {
        // For agent:42 the second test compares 42, and for a plain 42 substringAfter returns 42
        // unchanged. For null nothing matches.
        val agent = datastore.agents.firstOrNull { it.id == agentId || it.id == agentId?.substringAfter(':') }
        // The agent label is a %s pattern filled with the agent's name; with no match the generic
        // title is used.
        return agent?.let { label("ratingTitleAgent").format(it.name) } ?: label("ratingTitle")
    }

    private companion object {
        /**
         * Its keys are the same keys looked up in labels.
         */
        val DEFAULTS = mapOf(
            "tapToRetry" to "Tap to retry",
            "imageDownloadFailed" to "Image download failed",
            "downloading" to "Downloading…",
            "messaged" to "You messaged",
            "received" to "We received it",
            "anonymousOwner" to "Support",
            "showMore" to "Show more",
            "cantFindAnswerButton" to "Send us a message",
            "cantFindAnswer" to "Can't find an answer?",
            "justNow" to "just now",
            "minutesAgo" to "%d min ago",
            "hoursAgo" to "%d h ago",
            "daysAgo" to "%d days ago",
            "ratingFeedbackHint" to "Tell us more (optional)",
            "ratingNoThanks" to "No thanks",
            "ratingDone" to "Done",
            "ratingConfirmationTitle" to "Thanks!",
            "ratingConfirmationMessage" to "Your rating has been sent.",
            "ratingConfirmationButton" to "Close",
            "ratingTitle" to "How was the chat?",
            "ratingTitleAgent" to "How did %s do?"
        )
    }
}
