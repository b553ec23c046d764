/*
 * Registers the SDK's screen view models and one controller with Koin. Every view model is a
 * ReducerViewModel around a screen-specific reducer, registered under the shared type
 * BaseViewModel and told apart only by its named qualifier, so callers must ask for both the type
 * and the name. The reducers' collaborators are resolved with get() from bindings made elsewhere
 * in the Koin graph. Those lookups run when a view model is created, so a missing binding only
 * fails when that screen first requests its view model.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.remote.ComposeReplyDataSource
import com.melvinia.beacon.core.domain.reply.ComposeReplyRepository
import com.melvinia.beacon.core.domain.feature.HelpRepository
import com.melvinia.beacon.core.domain.feature.HomeRepository
import com.melvinia.beacon.core.domain.feature.article.ArticleCollectionRepository
import com.melvinia.beacon.core.domain.feature.article.ArticleDataSource
import com.melvinia.beacon.core.domain.feature.article.HomeConfigRepository
import com.melvinia.beacon.core.domain.feature.thread.ThreadRepository
import com.melvinia.beacon.core.domain.feature.conversation.ComposeRepository
import com.melvinia.beacon.core.domain.feature.conversation.ConversationCache
import com.melvinia.beacon.core.domain.feature.conversation.ConversationMapper
import com.melvinia.beacon.core.domain.feature.conversation.ConversationSender
import com.melvinia.beacon.core.domain.feature.conversation.ConversationUpdater
import com.melvinia.beacon.core.domain.feature.conversation.ConversationsRepository
import com.melvinia.beacon.core.domain.feature.message.AttachmentRepository
import com.melvinia.beacon.core.domain.feature.message.InboxRepository
import com.melvinia.beacon.core.domain.feature.message.MessageRepository
import com.melvinia.beacon.core.domain.feature.navigate.NavigateStateStore
import com.melvinia.beacon.internal.presentation.common.ErrorHandler
import com.melvinia.beacon.internal.presentation.common.SchedulerProvider
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.article.ArticleController
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

@JvmField
val domain: Module.() -> Unit = {
  viewModel<BaseViewModel>(named("custom_navigate")) {
    // The explicit type tells get() which binding to look up before the store is handed to the
    // reducer.
    val navigateStateStore: NavigateStateStore = get()
    ReducerViewModel(CustomNavigateReducer(navigateStateStore))
  }

  viewModel<BaseViewModel>(named("home")) {
    // Each named argument's get() resolves by that parameter's type, so two parameters of the same
    // type would receive the same binding unless qualified.
    ReducerViewModel(
        HomeReducer(
            homeRepository = get(),
            homeConfigRepository = get(),
            schedulerProvider = get(),
            composeReplyRepository = get(),
            helpRepository = get()
        )
    )
  }

  viewModel<BaseViewModel>(named("message")) {
    // The message reducer shares the datastore and error handler bindings that the article and
    // compose_reply reducers also pull.
    ReducerViewModel(
        SendMessageReducer(
            datastore = get(),
            messageRepository = get(),
            attachmentRepository = get(),
            errorHandler = get()
        )
    )
  }

  viewModel<BaseViewModel>(named("article")) {
    // The article reducer needs both a data source and a collection repository. ArticleController
    // is bound separately below as a factory, which gives each request a new instance.
    ReducerViewModel(
        ArticleReducer(
            articleDataSource = get(),
            articleCollectionRepository = get(),
            datastore = get(),
            schedulerProvider = get()
        )
    )
  }

  viewModel<BaseViewModel>(named("previous_conversations")) {
    // The qualifier "previous_conversations" differs from the reducer's name, so lookups must use
    // this exact string.
    ReducerViewModel(
        ConversationsReducer(
            inboxRepository = get(),
            conversationsRepository = get()
        )
    )
  }

  viewModel<BaseViewModel>(named("conversation")) {
    // This reducer has the most dependencies, six in all, and creation fails if any of them is
    // unbound.
    ReducerViewModel(
        ConversationReducer(
            conversationMapper = get(),
            conversationUpdater = get(),
            conversationSender = get(),
            threadRepository = get(),
            conversationCache = get(),
            schedulerProvider = get()
        )
    )
  }

  viewModel<BaseViewModel>(named("compose_reply")) {
    // The compose-reply view model combines the compose repository with the remote reply data
    // source.
    ReducerViewModel(
        ComposeReplyReducer(
            composeRepository = get(),
            datastore = get(),
            composeReplyDataSource = get(),
            errorHandler = get()
        )
    )
  }

  factory<ArticleController> { ArticleController() }
}
