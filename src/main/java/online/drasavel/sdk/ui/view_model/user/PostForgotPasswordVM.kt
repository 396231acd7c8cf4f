/*
 * Posts DataForgotPasswordPostAPI through postForgotPassword, whose result data is a plain String;
 * the starting default body is skipped.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.data_api.DataForgotPasswordPostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostForgotPasswordVM : RequestVM<DataForgotPasswordPostAPI, String>(DataForgotPasswordPostAPI(), UserRepository()::postForgotPassword)
