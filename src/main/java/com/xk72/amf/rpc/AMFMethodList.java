package com.xk72.amf.rpc;

import java.util.ArrayList;

public class AMFMethodList extends ArrayList<AMFMethodCall> {
}
