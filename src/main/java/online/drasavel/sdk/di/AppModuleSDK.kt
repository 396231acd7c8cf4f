/*
 * Registers one Koin view model factory for each request view model. Koin builds each one when it
 * is first asked for and keeps it in the owner's ViewModelStore, so it outlives configuration
 * changes. No factory takes a dependency, so the order of the entries does not matter.
 */
package online.drasavel.sdk.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

import online.drasavel.sdk.ui.view_model.GetConfigVM
import online.drasavel.sdk.ui.view_model.GetEventConfigVM
import online.drasavel.sdk.ui.view_model.payment.GetChargeToGameVM
import online.drasavel.sdk.ui.view_model.payment.GetCreateTransVM
import online.drasavel.sdk.ui.view_model.payment.GetDefinePackageVM
import online.drasavel.sdk.ui.view_model.user.PostForgotPasswordVM
import online.drasavel.sdk.ui.view_model.user.PostGetUserByAccessTokenVM
import online.drasavel.sdk.ui.view_model.user.PostLoginFacebookVM
import online.drasavel.sdk.ui.view_model.user.PostLoginGoogleVM
import online.drasavel.sdk.ui.view_model.user.PostLoginQuickDeviceVM
import online.drasavel.sdk.ui.view_model.user.PostLoginVM
import online.drasavel.sdk.ui.view_model.user.PostRegisterVM
import online.drasavel.sdk.ui.view_model.user.PostSyncAccountVM

/**
 * The view models that the screens get with `by viewModel()`; SDKManager.initSDK loads it.
 */
val appModuleSDK = module {
    // A new view model needs an entry here; without one, resolving it with by viewModel() fails at
    // runtime.
    viewModel { GetConfigVM() }
    viewModel { PostLoginVM() }
    viewModel { PostLoginQuickDeviceVM() }
    viewModel { PostLoginFacebookVM() }
    viewModel { PostLoginGoogleVM() }
    viewModel { PostGetUserByAccessTokenVM() }
    viewModel { PostRegisterVM() }
    viewModel { PostSyncAccountVM() }
    viewModel { GetDefinePackageVM() }
    viewModel { GetCreateTransVM() }
    viewModel { GetChargeToGameVM() }
    viewModel { PostForgotPasswordVM() }
    viewModel { GetEventConfigVM() }
}
