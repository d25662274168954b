/*
 * Sends a single no-argument scanComplete notification from one process to another over Binder. A
 * caller wraps a received IBinder with Stub.asInterface. Calling scanComplete on the returned
 * Proxy writes the interface token into a Parcel and sends transaction code 1 one-way. On the
 * receiving side, Stub.onTransact checks the token and calls the scanComplete that a subclass of
 * Stub implements. Both sides must use the same descriptor string and the same code.
 */
package com.maven.player3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAlbumArtCallback
  extends IInterface
{
  public abstract void scanComplete()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IAlbumArtCallback
  {
    private static final String DESCRIPTOR = "com.maven.player3.IAlbumArtCallback";
    static final int TRANSACTION_scanComplete = 1;

    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface find it when the
      // binder is used inside its own process.
      attachInterface(this, "com.maven.player3.IAlbumArtCallback");
    }

    public static IAlbumArtCallback asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      // In the same process the local object is returned, and calls go straight to it with no
      // parceling; otherwise a new Proxy forwards each call over the binder.
      IInterface iin = obj.queryLocalInterface("com.maven.player3.IAlbumArtCallback");
      if ((iin != null) && ((iin instanceof IAlbumArtCallback)))
        return (IAlbumArtCallback)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // Answers Binder's interface-descriptor query.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.maven.player3.IAlbumArtCallback");
        return true;
      // scanComplete leaves the switch and is dispatched below it.
      case TRANSACTION_scanComplete:
      }
      // Parcel.enforceInterface throws a SecurityException if the token that Proxy wrote with
      // writeInterfaceToken names a different interface.
      data.enforceInterface("com.maven.player3.IAlbumArtCallback");
      scanComplete();
      return true;
    }

    private static class Proxy
      implements IAlbumArtCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.maven.player3.IAlbumArtCallback";
      }

      public void scanComplete()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.maven.player3.IAlbumArtCallback");
          // The call is one-way: it returns without waiting, so no reply parcel is passed.
          this.mRemote.transact(TRANSACTION_scanComplete, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
