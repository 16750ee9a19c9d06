package com.google.a.a.a.a;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Each call may fail with RemoteException, so callers must handle it.
 */
public interface b extends IInterface {
  public void a() throws RemoteException;
  public void a(Map map, long value, String text, List<a> list) throws RemoteException;
}
