/*
 * Client and server request interceptor that carries transaction propagation contexts in the
 * TransactionService service context. On outgoing requests and replies it asks the sender or
 * receiver for a context, encodes it through a shared CDR codec and attaches it. On incoming ones
 * it decodes the context and hands it over. The static orb must be set before any context is
 * converted. With no TSIdentification, or one naming no sender or receiver, every hook returns
 * without touching the request.
 */
package solberel.iiop.tx;

import com.sun.corba.ee.impl.txpoa.TSIdentificationImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CORBA.WrongTransaction;
import org.omg.CosTSPortability.Receiver;
import org.omg.CosTSPortability.Sender;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.CosTransactions.PropagationContextHolder;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Carries transaction contexts with IIOP calls: the transaction service identified through the
 * TSIdentification gives the context of an outgoing request or reply (its sender and receiver),
 * which travels in the TransactionService service context, and is handed the context of an
 * incoming one. Without a sender or receiver (NoInteropTransactionService names none) calls go
 * without one.
 */
public class InterceptorImpl extends LocalObject
  implements ClientRequestInterceptor, ServerRequestInterceptor {

  /**
   * The orb is shared by all instances and used both to resolve the CodecFactory and to create
   * Anys.
   */
  private static ORB orb;
  /**
   * The codec is built lazily on first use and then reused by every instance.
   */
  private static Codec codec;

  /**
   * This field stays null until setTSIdentification is called, and until then getSender and
   * getReceiver return null.
   */
  private TSIdentificationImpl tsIdentification;

  public static void setOrb(ORB o) {
    orb = o;
  }

  public void setTSIdentification(TSIdentification tsi) {
    // The cast requires the ORB's own TSIdentificationImpl, which exposes the registered sender
    // and receiver.
    tsIdentification = (TSIdentificationImpl)tsi;
  }

  public String name() {
    // A non-empty name makes the interceptor named rather than anonymous when registered with the
    // ORB.
    return "solberel.iiop.tx.InterceptorImpl";
  }

  public void destroy() {
  }

  private Sender getSender() {
    return tsIdentification == null ? null : tsIdentification.getSender();
  }

  private Receiver getReceiver() {
    return tsIdentification == null ? null : tsIdentification.getReceiver();
  }

  /**
   * Synchronized so that concurrent first calls create a single codec, using CDR encapsulation
   * version 1.2.
   */
  private static synchronized Codec getCodec() throws Exception {
    if (codec == null) {
      CodecFactory factory = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
      codec = factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
    }
    return codec;
  }

  private static ServiceContext toServiceContext(PropagationContext context) {
    try {
      Any any = orb.create_any();
      PropagationContextHelper.insert(any, context);
      // encode_value writes only the value without its TypeCode, so decoding must supply the type,
      // as toPropagationContext does.
      return new ServiceContext(TransactionService.value, getCodec().encode_value(any));
    }
    catch (Exception e) {
      // Failures are wrapped as INTERNAL because interception points may raise only system
      // exceptions.
      throw new INTERNAL(e.toString());
    }
  }

  private static PropagationContext toPropagationContext(ServiceContext sc) {
    try {
      // The PropagationContext TypeCode is passed explicitly because the encoded bytes carry no
      // TypeCode.
      return PropagationContextHelper.extract(getCodec().decode_value(sc.context_data, PropagationContextHelper.type()));
    }
    catch (Exception e) {
      throw new INTERNAL(e.toString());
    }
  }

  public void send_request(ClientRequestInfo ri) {
    Sender sender = getSender();
    if (sender != null) {
      PropagationContextHolder holder = new PropagationContextHolder();
      // The sender fills the holder; a null value means the thread has no transaction, so no
      // context is attached.
      sender.sending_request(ri.request_id(), holder);
      // The true flag replaces any existing context with the same id rather than raising an error.
      if (holder.value != null)
        ri.add_request_service_context(toServiceContext(holder.value), true);
    }
  }

  public void receive_reply(ClientRequestInfo ri) {
    Sender sender = getSender();
    if (sender != null) {
      try {
        // get_reply_service_context raises BAD_PARAM when the reply carries no such context; the
        // catch below ignores it so replies without a transaction pass.
        ServiceContext sc = ri.get_reply_service_context(TransactionService.value);
        // The environment argument is passed as null.
        sender.received_reply(ri.request_id(), toPropagationContext(sc), null);
      }
      catch (BAD_PARAM none) {
      }
      catch (WrongTransaction e) {
        // WrongTransaction is a user exception, so it is rethrown as the system exception
        // INTERNAL.
        throw new INTERNAL(e.toString());
      }
    }
  }

  public void receive_request_service_contexts(ServerRequestInfo ri) {
    Receiver receiver = getReceiver();
    if (receiver != null) {
      try {
        // A request without a TransactionService context raises BAD_PARAM, which is swallowed so
        // the request runs without a transaction.
        ServiceContext sc = ri.get_request_service_context(TransactionService.value);
        receiver.received_request(ri.request_id(), toPropagationContext(sc));
      }
      catch (BAD_PARAM none) {
      }
    }
  }

  public void send_reply(ServerRequestInfo ri) {
    Receiver receiver = getReceiver();
    if (receiver != null) {
      PropagationContextHolder holder = new PropagationContextHolder();
      // The receiver supplies the context to return with the reply; again, null means nothing is
      // attached.
      receiver.sending_reply(ri.request_id(), holder);
      if (holder.value != null)
        ri.add_reply_service_context(toServiceContext(holder.value), true);
    }
  }

  /**
   * The remaining interception points exchange no transaction context and do nothing.
   */
  public void send_poll(ClientRequestInfo ri) {
  }

  public void receive_exception(ClientRequestInfo ri) {
  }

  public void receive_other(ClientRequestInfo ri) {
  }

  public void receive_request(ServerRequestInfo ri) {
  }

  public void send_exception(ServerRequestInfo ri) {
  }

  public void send_other(ServerRequestInfo ri) {
  }
}
