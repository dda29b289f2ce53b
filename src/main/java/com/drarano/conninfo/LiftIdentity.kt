/*
 * Holds one read-only name string, with no other state or behavior.
 */
package com.drarano.conninfo

class LiftIdentity(val name: String)
