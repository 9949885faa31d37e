package com.example.ui

import com.example.data.model.IndexedDbRecord
import com.example.data.model.PaymentTransferRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps persisted [IndexedDbRecord] updates to [PaymentTransferRecord] items.
 */
class PaymentTransferFlow(
    private val source: Flow<List<IndexedDbRecord>>
) : Flow<List<PaymentTransferRecord>> {
    /**
     * Each collect call subscribes to the source again and wraps the collector, so every upstream
     * list yields exactly one mapped list.
     */
    override suspend fun collect(collector: FlowCollector<List<PaymentTransferRecord>>) {
        source.collect(PaymentTransferCollector(collector))
    }
}
