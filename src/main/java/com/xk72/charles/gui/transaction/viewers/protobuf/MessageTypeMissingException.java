package com.xk72.charles.gui.transaction.viewers.protobuf;

/** No message type was given in the header or the viewer settings. */
class MessageTypeMissingException extends Exception {
}
