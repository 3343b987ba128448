/*
 * Supplies a RecyclerView adapter base whose three required callbacks throw unless a subclass
 * overrides them, plus two helpers: one runs a suspend block on the IO dispatcher and one runs a
 * block on the main thread. Main-thread blocks belong to a scope that is cancelled when the
 * adapter detaches from its RecyclerView.
 */
package com.norsarix.sitesources.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BaseAdapter<T: RecyclerView.ViewHolder>: RecyclerView.Adapter<T>() {
    /**
     * Parent job of uiScope, so cancelling the scope also cancels every main-thread block launched
     * through runMainJob that has not finished.
     */
    private val uiJob: CompletableJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + uiJob)

    // Subclasses are expected to override the adapter callbacks below
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        throw Exception()
    }

    override fun getItemCount(): Int {
        throw Exception()
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        throw Exception()
    }

    fun runBackgroundJob(job: suspend () -> Unit) {
        // Launched in GlobalScope rather than uiScope, so these jobs are not tied to uiJob and
        // keep running after the adapter detaches.
        GlobalScope.launch(Dispatchers.IO) {
            job()
        }
    }

    fun runMainJob(job: () -> Unit) {
        uiScope.launch(Dispatchers.Main) {
            job()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Once cancelled, the scope starts no new blocks, so later runMainJob calls do nothing.
        uiScope.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
