// Stand-in for the platform's TaskQueue enum: the queues a Job counts its tasks in.
package com.erad.pacs.common.descriptors.taskd;

public enum TaskQueue
{
    SCHEDULED,
    RETRY,
    FAILED,
    SUSPENDED,
    DELAY,
    FUTURE,
    RUNNING,
    COMPLETED
}
