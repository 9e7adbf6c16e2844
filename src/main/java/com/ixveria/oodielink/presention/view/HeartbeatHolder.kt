/*
 * Process-wide holder for the repository HeartbeatService uses; while it is null, the service
 * stops itself.
 */
package com.ixveria.oodielink.presention.view

import com.ixveria.oodielink.data.repository.NetworkRepository

object HeartbeatHolder {
    var repo: NetworkRepository? = null
}
