/*
 * Tells Koin how to build each screen's ViewModel, taking its repositories from the container.
 * Each entry is a viewModel definition. Koin builds the instance only when a screen asks for it,
 * and the instance lives as long as the requesting ViewModelStore owner, so owners do not share
 * it. The typed get calls return whatever the repository's own definition provides. Whether two
 * ViewModels share a repository instance therefore depends on that definition, not on this module.
 */
package com.rallarel.SwingCatalyst.presentation.di

import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SocialRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthViewModel
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.forgotpassword.ResetPasswordViewModel
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login.LoginViewModel
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.registration.RegistrationViewModel
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.welcome.WelcomeViewModel
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureViewModel
import com.rallarel.SwingCatalyst.presentation.screen.club.ClubViewModel
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.details.lesson.LessonDetailsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.details.tour.TourDetailsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons.LessonsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings.SwingsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours.ToursViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox.InboxViewModel
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store.StoreItemsViewModel
import com.rallarel.SwingCatalyst.presentation.screen.profile.ProfileViewModel
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchViewModel
import com.rallarel.SwingCatalyst.presentation.screen.share.ShareViewModel
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * None of these definitions can be resolved until this module is passed to Koin at startup.
 */
val presentationModule = module {
    // These arguments are positional, so they must follow the constructor's parameter order.
    // Because each get names its type, a wrong order fails to compile, unless the swapped
    // parameters have the same type.
    viewModel {
        SplashViewModel(
            get<PreferencesRepository>(),
            get<AuthRepository>(),
        )
    }
    viewModel {
        AuthViewModel(
            get<PreferencesRepository>(),
            get<SocialRepository>(),
        )
    }
    // A named argument binds by parameter name. Reordering the constructor will not break this
    // entry, but renaming mAuthRepository will.
    viewModel {
        LoginViewModel(
            mAuthRepository = get<AuthRepository>(),
        )
    }
    viewModel {
        RegistrationViewModel(
            mAuthRepository = get<AuthRepository>(),
        )
    }
    viewModel {
        ResetPasswordViewModel(
            mAuthRepository = get<AuthRepository>(),
        )
    }
    viewModel {
        WelcomeViewModel(
            get<UserRepository>(),
            get<PreferencesRepository>(),
        )
    }
    // All three repositories are resolved at creation time. If a type is not registered, Koin
    // throws when the screen first requests this ViewModel, not when the module loads.
    viewModel {
        HomeViewModel(
            get<UserRepository>(),
            get<PreferencesRepository>(),
            get<MessageRepository>(),
        )
    }
    viewModel {
        ShareViewModel(
            mSwingRepository = get<SwingRepository>(),
        )
    }
    viewModel {
        MessageDetailsViewModel(
            get<MessageRepository>(),
            get<SwingRepository>(),
        )
    }
    // This entry takes four repositories, the most of any here. Every one must resolve, or opening
    // the profile screen fails.
    viewModel {
        ProfileViewModel(
            get<UserRepository>(),
            get<PreferencesRepository>(),
            get<SwingRepository>(),
            get<SocialRepository>(),
        )
    }
    viewModel {
        SwingsViewModel(
            get<SwingRepository>(),
            get<PreferencesRepository>(),
        )
    }
    viewModel {
        LessonsViewModel(
            mSwingRepository = get<SwingRepository>(),
        )
    }
    viewModel {
        ToursViewModel(
            mSwingRepository = get<SwingRepository>(),
        )
    }
    // Both this entry and HomeViewModel take a MessageRepository. Whether they see the same
    // message state depends on how that repository is defined.
    viewModel {
        InboxViewModel(
            get<PreferencesRepository>(),
            get<MessageRepository>(),
        )
    }
    viewModel {
        CaptureViewModel(
            get<SwingRepository>(),
            get<PreferencesRepository>(),
        )
    }
    viewModel {
        SwingDetailsViewModel(
            get<SwingRepository>(),
            get<UserRepository>(),
        )
    }
    viewModel {
        LessonDetailsViewModel(
            get<SwingRepository>(),
            get<UserRepository>(),
        )
    }
    // The store list and store details entries both take only SwingRepository.
    viewModel {
        StoreItemsViewModel(
            get<SwingRepository>(),
        )
    }
    viewModel {
        StoreItemDetailsViewModel(
            get<SwingRepository>(),
        )
    }
    viewModel {
        TourDetailsViewModel(
            mSwingRepository = get<SwingRepository>(),
        )
    }
    // This is the only entry that depends on AssetRepository.
    viewModel {
        ClubViewModel(
            get<AssetRepository>(),
        )
    }
    // This entry also uses a named argument, so it is tied to the parameter name mUserRepository.
    viewModel {
        SearchViewModel(
            mUserRepository = get<UserRepository>(),
        )
    }
}
