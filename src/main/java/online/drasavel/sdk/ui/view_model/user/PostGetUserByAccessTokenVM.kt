/*
 * Turns user-by-access-token requests into an observable result stream. callAPI pushes a request
 * into a MutableStateFlow; init maps each non-default request to the repository call and exposes
 * it as LiveData.
 */
package online.drasavel.sdk.ui.view_model.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataGetUserByAccessTokenPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.data.repository.UserRepository

class PostGetUserByAccessTokenVM : ViewModel() {

    var hasFetchedData = false

    private val requestChannel = MutableStateFlow(DataGetUserByAccessTokenPostAPI())
    /**
     * Emits the Resource states of the repository flow for the latest request.
     */
    val response: LiveData<Resource<ServiceResponse<UserModel>>>
    /**
     * A request equal to the current one is dropped by MutableStateFlow, so it does not refetch.
     * Returns this so a caller can chain straight to response.
     */
    fun callAPI(dataPostAPI: DataGetUserByAccessTokenPostAPI): PostGetUserByAccessTokenVM {
        requestChannel.value = dataPostAPI
        return this
    }

    init {
        // Skip the initial empty request; only the latest request is kept running
        response = requestChannel
            .filter { it != DataGetUserByAccessTokenPostAPI() }
            .flatMapLatest { UserRepository().postGetUserByAccessToken(it) }
            .asLiveData()
    }
}
