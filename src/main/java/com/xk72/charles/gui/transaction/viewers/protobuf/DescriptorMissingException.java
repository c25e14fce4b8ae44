package com.xk72.charles.gui.transaction.viewers.protobuf;

/** No descriptor URL was given, so the registry is used. */
class DescriptorMissingException extends Exception {
}
