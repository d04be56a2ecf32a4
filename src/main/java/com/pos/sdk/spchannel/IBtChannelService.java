/*
 * Defines a Binder interface for checking, writing and reading a byte channel across processes,
 * with a Stub that the serving side subclasses and a Proxy that clients get from asInterface. A
 * Proxy call writes the interface token and its arguments into a Parcel and transacts with a fixed
 * code. Stub.onTransact then checks the token, calls the concrete method and writes the reply.
 * Both sides must agree on the three codes and on the parcel layout of each call, and callers are
 * expected to confirm isBtChannelReady before reading or writing.
 */
package com.pos.sdk.spchannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Special channel service to read and write data.
 */
public interface IBtChannelService extends IInterface {
	
	/**
	 * Check whether the channel is ready, to ensure {@link #writeBtChannel(byte[])} and {@link #readBtChannel(byte[])} can succeed.
	 * @return true if ready, false if not ready
	 * @throws RemoteException
	 */
	public boolean isBtChannelReady() throws RemoteException;
	
	/**
	 * Write data to the special channel. Check {@link #isBtChannelReady()} before use.
	 * @return actual length of bytes written
	 * @throws RemoteException
	 */
	public int writeBtChannel(byte[] buf) throws RemoteException;
	
	/**
	 * Read data from the special channel. Check {@link #isBtChannelReady()} before use.
	 * @return actual length of bytes read
	 * @throws RemoteException
	 */
	public int readBtChannel(byte[] buf) throws RemoteException;
	
	/** Server side stub */
    public abstract static class Stub extends Binder implements IBtChannelService {
        /**
         * Interface token written by every proxy call and checked by the stub; both processes must
         * use the same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "IBtChannelService";
        static final int TRANSACTION_isBtChannelReady = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are not in declaration order: read is FIRST_CALL_TRANSACTION+1 and write is
         * +2. The stub's switch matches them by value, so changing one side alone sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_writeBtChannel = IBinder.FIRST_CALL_TRANSACTION+2;
        static final int TRANSACTION_readBtChannel = IBinder.FIRST_CALL_TRANSACTION+1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static IBtChannelService asInterface(IBinder obj) {
            if (obj == null) return null;
            // A same-process binder returns the service object itself, so calls skip parceling;
            // any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBtChannelService)
                return (IBtChannelService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {return this;}

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same token the proxies
                    // write.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBtChannelReady:
                {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean _result = this.isBtChannelReady();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the proxy treats only
                    // 1 as true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_readBtChannel:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the client's buffer capacity arrives, not its contents; the stub
                    // allocates a fresh array of that size for the implementation to fill.
                    int len = data.readInt();
					byte[] buf = new byte[len];
                    final int _result = this.readBtChannel(buf);
                    reply.writeNoException();
                    // Only the first _result bytes are sent; for example, a result of 5 sends the
                    // length 5 followed by five bytes. A result of zero or less is sent as a plain
                    // 0, which the proxy's createByteArray reads as an empty array, so the client
                    // then returns 0.
                    if(_result > 0) reply.writeByteArray(buf, 0, _result);
                    else reply.writeInt(0);
                    return true;
                }
                case TRANSACTION_writeBtChannel:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The array is rebuilt from the length prefix and bytes written by the proxy's
                    // writeByteArray; the reply carries the implementation's count unchanged.
                    final byte[] buf = data.createByteArray();
                    final int _result = this.writeBtChannel(buf);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        /** Client side proxy */
        private static class Proxy implements IBtChannelService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder() {return mRemote;}
            public String getInterfaceDescriptor() {return DESCRIPTOR;}
            
            @Override
            public boolean isBtChannelReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call that waits for the reply parcel.
                    mRemote.transact(Stub.TRANSACTION_isBtChannelReady, _data, _reply, 0);
                    // Rethrows any exception the stub wrote into the reply; it must come before
                    // reading the result data, which follows the exception header.
                    _reply.readException();
                    _result = (1 == _reply.readInt());
                } finally {
                    // Parcels come from a pool and are recycled in finally, so they go back even
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int readBtChannel(byte[] buf) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the capacity, for example 512 for a 512-byte buffer, so the service
                    // never returns more than the caller can hold.
                    _data.writeInt(buf.length);
                    mRemote.transact(Stub.TRANSACTION_readBtChannel, _data, _reply, 0);
                    _reply.readException();
                    byte[] ba = _reply.createByteArray();
                    // Guards the copy: a reply longer than buf would overflow it, so the call
                    // fails with a RuntimeException instead of a partial copy.
                    if(ba.length > buf.length) throw new RuntimeException("bad array lengths: buf.length " + buf.length + " < " + ba.length);
                    System.arraycopy(ba, 0, buf, 0, ba.length);
                    // The return value is the number of bytes received, not the server's raw
                    // result; bytes of buf past that count are left as they were.
                    _result = ba.length;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int writeBtChannel(byte[] buf) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the array's length and then its bytes, matching the stub's
                    // createByteArray.
                    _data.writeByteArray(buf);
                    mRemote.transact(Stub.TRANSACTION_writeBtChannel, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
