/*
 * Registers the feature repositories, caches and data sources as Koin singles, each built once
 * when first resolved and then shared by everything that takes it. Constructor arguments are
 * resolved by type from this module and from the core module in beaconModules, so a missing
 * binding fails only when the type is first resolved, not when the module loads.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.core.data.remote.ComposeReplyDataSource
import com.melvinia.beacon.core.domain.feature.HelpRepository
import com.melvinia.beacon.core.domain.feature.HomeRepository
import com.melvinia.beacon.core.domain.feature.article.ArticleCollectionRepository
import com.melvinia.beacon.core.domain.feature.article.ArticleDataSource
import com.melvinia.beacon.core.domain.feature.article.HomeConfigRepository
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
import com.melvinia.beacon.core.domain.feature.thread.ThreadRepository
import com.melvinia.beacon.core.domain.reply.ComposeReplyRepository
import org.koin.dsl.module

/** The repositories the domain module's view models take. */
internal val repositoryModule = module {
    single { HomeRepository(get(), get()) }
    single { HelpRepository(get()) }
    single { HomeConfigRepository(get()) }
    single { ArticleDataSource(get()) }
    single { ArticleCollectionRepository() }
    single { ThreadRepository(get()) }
    single { ConversationsRepository(get()) }
    // As a single, one ConversationCache instance is shared by every class that takes one.
    single { ConversationCache() }
    single { ConversationUpdater(get()) }
    single { ConversationSender(get()) }
    single { ComposeRepository() }
    single { ConversationMapper() }
    single { AttachmentRepository(get()) }
    // Four arguments are resolved by type. Each needs a matching binding in the loaded modules.
    single { MessageRepository(get(), get(), get(), get()) }
    single { InboxRepository(get(), get()) }
    // A single here, so every resolution gets the same NavigateStateStore.
    single { NavigateStateStore() }
    single { ComposeReplyRepository(get()) }
    single { ComposeReplyDataSource(get()) }
}
