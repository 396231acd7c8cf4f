/*
 * Posts DataLoginFacebookPostAPI through postLoginFacebook for a UserModel; an equal body sent
 * again starts no new request, as StateFlow drops equal values.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataLoginFacebookPostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostLoginFacebookVM : RequestVM<DataLoginFacebookPostAPI, UserModel>(DataLoginFacebookPostAPI(), UserRepository()::postLoginFacebook)
