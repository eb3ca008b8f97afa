package ru.pellevik.shop.stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Android's print dialog (a system service Robolectric has no part of): keeps each
 * job handed to PrintManager.print with its attributes, and shows no dialog.
 */
@Implements(PrintManager::class)
class PrintManagerStandIn {
    class Job(val name: String, val attributes: PrintAttributes)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += Job(printJobName, attributes ?: PrintAttributes.Builder().build())
        return null
    }

    companion object {
        val jobs: MutableList<Job> = java.util.concurrent.CopyOnWriteArrayList()
    }
}
