/*
 * Posts DataLoginQuickDevicePostAPI through postLoginQuickDevice for a UserModel; response is
 * LiveData made by asLiveData, so the request flow is collected only while observed.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataLoginQuickDevicePostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostLoginQuickDeviceVM : RequestVM<DataLoginQuickDevicePostAPI, UserModel>(DataLoginQuickDevicePostAPI(), UserRepository()::postLoginQuickDevice)
