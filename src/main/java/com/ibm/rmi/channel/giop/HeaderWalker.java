package com.ibm.rmi.channel.giop;

/**
 * Walker over the GIOP headers of a connection, made on demand by GIOPConnection.getHeaderWalker.
 * It keeps no state of its own.
 */
class HeaderWalker
{
}
