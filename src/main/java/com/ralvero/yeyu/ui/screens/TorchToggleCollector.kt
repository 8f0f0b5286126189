package com.ralvero.yeyu.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Torch state toggle collector
 */
object TorchToggleCollector : FlowCollector<Boolean> {
    // torchRef is the screen-level camera control kept by the scan screen
    override suspend fun emit(value: Boolean) {
        // Does nothing while torchRef is null. Each emitted value turns the torch on or off.
        torchRef?.enableTorch(value)
    }
}
