/*
 * Empty package-private class with no members or behavior.
 */
package com.ibm.rmi.channel.giop;

class GIOPConnectionClosure {}
