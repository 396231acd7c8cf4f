package online.drasavel.sdk.ui.view_model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest

import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse

/**
 * One request kind, as PostGetUserByAccessTokenVM: the empty request is never sent, an equal
 * request is not sent again, and only the latest request runs.
 */
@OptIn(ExperimentalCoroutinesApi::class)
open class RequestVM<Request : Any, Data>(empty: Request, call: (Request) -> Flow<Resource<ServiceResponse<Data>>>) : ViewModel() {

    var hasFetchedData = false

    private val requestChannel = MutableStateFlow(empty)

    val response: LiveData<Resource<ServiceResponse<Data>>> = requestChannel
        .filter { it != empty }
        .flatMapLatest { call(it) }
        .asLiveData()

    fun callAPI(dataPostAPI: Request): RequestVM<Request, Data> {
        requestChannel.value = dataPostAPI
        return this
    }
}
