/*
 * Decides whether a transaction body is protobuf, either binary or JSON-encoded, and builds a
 * Swing viewer for it. createViewerComponent first resolves message info from the Content-Type
 * parameters or from an attached viewer config. parseMessage then loads a descriptor registry,
 * falling back to the default one, looks up the message type and decodes the body, guessing the
 * delimited framing when it is unknown. Subclasses render the decoded result through
 * createMessagePanel, while failures are turned into text by createErrorViewer and shown beside a
 * settings button. The descriptor registry and source are lazily created statics shared by every
 * instance.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.util.JsonFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.ConfigurableTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.ProtobufViewerOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.DescriptorRegistry2;
import com.xk72.protobuf.DescriptorSource;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractProtocolBuffersViewer extends AbstractTransactionViewer implements ConfigurableTransactionViewer {
	/**
	 * Shared by every viewer instance and created lazily on the first getDescriptorRegistry call,
	 * with no synchronization around the null check.
	 */
	private static DescriptorRegistry2 descriptorRegistry;
	private static DescriptorSource descriptorSource;

	public static DescriptorRegistry2 getDescriptorRegistry() {
		if (descriptorRegistry == null) {
			descriptorRegistry = new DefaultDescriptorRegistry();
		}
		return descriptorRegistry;
	}

	/**
	 * The source wraps the shared registry, so calling this also forces the registry into
	 * existence.
	 */
	public static DescriptorSource getDescriptorSource() {
		if (descriptorSource == null) {
			descriptorSource = new DescriptorSource(getDescriptorRegistry());
		}
		return descriptorSource;
	}

	/**
	 * These exact strings are compared with equals against ViewerUtils.getContentType in
	 * isViewable's second check.
	 */
	private static String PROTOBUF_MIME_TYPE = "application/x-protobuf";
	private static String PROTOBUFFER_MIME_TYPE = "application/x-protobuffer";
	private static String GOOGLE_PROTOBUF_MIME_TYPE = "application/x-google-protobuf";

	/**
	 * When null, message info comes from Content-Type parameters; when set, its message type, JSON
	 * flag and delimited flag replace them and no descriptor URL is used.
	 */
	private TransactionViewerContentTypeManager$ViewerContentTypeConfig viewerContentTypeConfig;

	@Override
	public final TransactionViewer$ViewerContentType getContentType() {
		return TransactionViewer$ViewerContentType.PROTOBUF;
	}

	@Override
	public boolean isViewable(Transaction transaction, int direction) {
		// A normalized Content-Type matching the JSON rules is checked first; otherwise the media
		// type must be one of the three protobuf MIME types; its parameters (messageType, desc,
		// delimited) are read by getMessageInfo.
		String contentType = HeaderFormatter.normalizeContentType(getRawContentType(transaction, direction));
		if (isProtobufMimeType(contentType)) {
			return true;
		} else {
			String s;
			// A body whose content type is one of the three protobuf types is viewable even
			// without a messageType parameter; the missing type is reported later by the viewer
			// itself.
			if ((s = ViewerUtils.getContentType(transaction, direction)) != null) {
				if (s.equals(PROTOBUF_MIME_TYPE) ||
					s.equals(GOOGLE_PROTOBUF_MIME_TYPE) ||
					s.equals(PROTOBUFFER_MIME_TYPE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only base types accepted by HeaderFormatter.isSupportedBaseType qualify, so "x;
	 * messageType=foo.Bar" is true only if x is supported. A malformed string makes MimeType
	 * throw, which is swallowed and yields false.
	 */
	private static boolean isProtobufMimeType(String contentType) {
		// A JSON base type counts as protobuf when it is application/json+protobuf or names a message type
		// through the "type_url" or "messageType" parameter.
		if (contentType == null) return false;
		try {
			MimeType mimeType = new MimeType(contentType);
			String baseType;
			if (HeaderFormatter.isSupportedBaseType(baseType = mimeType.getBaseType())) {
				if ("application/json+protobuf".equals(baseType) ||
					mimeType.getParameter("type_url") != null ||
					mimeType.getParameter("messageType") != null) return true;
			}
		} catch (MimeTypeParseException e) {
			// do nothing
		}
		return false;
	}

	@Override
	public final void setViewerContentTypeConfig(TransactionViewerContentTypeManager$ViewerContentTypeConfig config) {
		this.viewerContentTypeConfig = config;
	}

	/**
	 Creates and returns a viewer for a transaction.
	 */
	@Override
	public ViewerPanel createViewerComponent(Transaction t, int direction) {
		// Declared outside the try so the catch can hand whatever was resolved to
		// createErrorViewer; it stays null if getMessageInfo threw.
		ProtobufMessageInfo mi = null;
		try {
			mi = getMessageInfo(t, direction);
			ParsedProtobufMessage m = parseMessage(t, direction, mi);

			ViewerPanel viewerPanel = createMessagePanel(m, t);

			Component consolePanel = null;
			// A decode that succeeded only through a fallback still carries the earlier error,
			// which is shown as the console panel.
			if (m.getError() != null) {
				ViewerPanel errorViewer = createErrorViewer(t, direction, mi, m.getError());
				consolePanel = errorViewer.getComponent();
			} else {
				// When decoding worked and the settings came from a per-transaction "view as"
				// config, a notice with the settings button is shown so the user can see or change
				// it.
				if (mi.getLocation() == ConfigLocation.VIEW_AS_TYPE) {
					// bit 1 of the direction marks the request side
					String message = "已为此自定义了查看器设置 " + ((direction & 1) != 0 ? "请求" : "response") + ".";
					consolePanel = createMessagePanel(t, direction, mi, message).getComponent();
				}
			}
			// The three-argument ViewerPanel pairs the message view and its title with the console
			// component.
			if (consolePanel != null) {
				return new ViewerPanel(viewerPanel.getComponent(), viewerPanel.getTitle(), consolePanel);
			} else {
				return viewerPanel;
			}
		} catch (Exception e) {
			// Any failure, including a MimeTypeParseException from getMessageInfo, gives an empty
			// main panel plus the error console; mi is null when the header itself failed, so the
			// JSON hint is skipped then.
			ViewerPanel error = createErrorViewer(t, direction, mi, e);
			final JPanel errorPanel = new JPanel();
			errorPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			errorPanel.setOpaque(false);

			if (mi != null && mi.isJson()) {
				errorPanel.add(FormUtils.createLabel(
					"如果没有正确的消息类型,我们无法将JSON编码的消息解析为描述符(甚至部分解析).", 640));

			}
			return new ViewerPanel(errorPanel, null, error.getComponent());
		}
	}

	/**
	 Creates the ViewerPanel that shows a parsed message.
	 */
	protected abstract ViewerPanel createMessagePanel(ParsedProtobufMessage m, Transaction t);

	/**
	 Returns a ProtobufMessageInfo for this Transaction request/response, taken either from the Content-Type header
	 or from the viewer configuration.
	 */
	protected final ProtobufMessageInfo getMessageInfo(Transaction t, int direction) throws MimeTypeParseException {
		boolean isJson;
		String descriptorUrl;
		String messageType;
		Boolean isDelimited;
		// Header route: everything is read from the normalized Content-Type parameters.
		if (viewerContentTypeConfig == null) {
			String ct = HeaderFormatter.normalizeContentType(getRawContentType(t, direction));
			MimeType mimeType = new MimeType(ct);
			isJson = HeaderFormatter.isSupportedBaseType(mimeType.getBaseType());

			String typeUrl;
			// type_url wins over desc and messageType and is split at its last slash:
			// "example.com/pkg/foo.Bar" gives descriptor URL "example.com/pkg" and type "foo.Bar",
			// while "foo.Bar" alone gives no descriptor URL.
			if ((typeUrl = mimeType.getParameter("type_url")) != null) {
				int finalSlash;
				if ((finalSlash = typeUrl.lastIndexOf('/')) < 0) {
					descriptorUrl = null;
					messageType = typeUrl;
				} else {
					descriptorUrl = typeUrl.substring(0, finalSlash);
					messageType = typeUrl.substring(finalSlash + 1);
				}
			} else {
				descriptorUrl = mimeType.getParameter("desc");
				messageType = mimeType.getParameter("messageType");
			}

			if (isJson) {
				// We can never have a delimited message if the content is JSON
				isDelimited = false;
			} else {
				// If we have a "delimited" parameter in the mime type, it applies; otherwise we don't really
				// know and have to work it out at runtime, we use null here to indicate this
				isDelimited = mimeType.getParameter("delimited") == null ? null : Boolean.valueOf(mimeType.getParameter("delimited"));
			}
		} else {
			// Config route: the descriptor URL is always null here, so only the default registry
			// is searched.
			descriptorUrl = null;
			messageType = viewerContentTypeConfig.getProtobufMessageType();

			isJson = viewerContentTypeConfig.isJson();
			isDelimited = viewerContentTypeConfig.isProtobufDelimited();
		}

		return new ProtobufMessageInfo(getConfigLocation(t, direction), isJson, descriptorUrl, messageType, isDelimited);
	}

	@SneakyThrows
	protected final ParsedProtobufMessage parseMessage(Transaction t, int direction, ProtobufMessageInfo mi) {
		// Holds the first error seen; later errors never replace it, so the user sees the earliest
		// cause, such as a failed descriptor load rather than the type lookup that failed because
		// of it.
		Exception tryLaterParseException = null;
		DescriptorRegistry registry;
		try {
			// loadDescriptor throws DescriptorMissingException for a null, empty or
			// "type.googleapis.com" URL, which is treated as normal; any other exception is kept
			// for reporting.
			registry = loadDescriptor(mi.getDescriptorUrl(), getDescriptorSource());

		} catch (DescriptorMissingException e) {
			// No descriptor given; fall back to the default registry
			registry = getDescriptorSource().getDefaultRegistry();
		} catch (Exception e) {
			tryLaterParseException = e;
			registry = getDescriptorSource().getDefaultRegistry();
		}

		String messageType = mi.getMessageType();
		boolean isJson = mi.isJson();
		Boolean isDelimited = mi.isDelimited();
		try {
			// A null or empty type is raised as MessageTypeMissingException so createErrorViewer
			// can give it its own message.
			if (messageType == null || messageType.isEmpty()) {
				throw new MessageTypeMissingException();
			}
			MessageType mt = registry.findMessageType(messageType);

			if (isDelimited != null) {
				// Explicitly with/without a delimiter
				return decodeMessage(t, direction, registry, mt,
					isJson, isDelimited, tryLaterParseException);
			} else {
				// We'll do a bit of guessing, try without a delimiter first
				try {
					// Non-delimited is tried first; if it throws, the delimited retry runs, and if
					// that throws too the exception reaches the outer catch.
					return decodeMessage(t, direction, registry, mt,
						isJson, false, tryLaterParseException);
				} catch (Exception e) {
					if (tryLaterParseException == null) {
						tryLaterParseException = e;
					}
					return decodeMessage(t, direction, registry, mt,
						isJson, true, tryLaterParseException);
				}
			}
		} catch (Exception e) {
			if (tryLaterParseException == null) {
				tryLaterParseException = e;
			}
		}

		// Fall back to the default registry's message type; if that fails too, throw the first exception
		try {
			// The type comes from the default registry looked up with a null name, while
			// decodeMessage still receives the registry chosen above; delimited guessing works as
			// in the first attempt.
			MessageType mt = getDescriptorSource().getDefaultRegistry().findMessageType(null);
			if (isDelimited != null) {
				return decodeMessage(t, direction, registry, mt,
					isJson, isDelimited, tryLaterParseException);
			} else {
				// We'll do a bit of guessing, try without a delimiter first
				try {
					return decodeMessage(t, direction, registry, mt,
						isJson, false, tryLaterParseException);
				} catch (Exception ee) {
					return decodeMessage(t, direction, registry, mt,
						isJson, true, tryLaterParseException);
				}
			}
		} catch (Exception e) {
			// Always non-null here, because every path reaching this point recorded an exception;
			// @SneakyThrows lets a checked one escape without a throws clause.
			throw tryLaterParseException;
		}
	}

	private static DescriptorRegistry loadDescriptor(String url, DescriptorSource source)
		throws DescriptorMissingException {
		// "type.googleapis.com" is the standard prefix of Any type URLs and is treated as naming
		// no descriptor.
		if (url != null && !url.isEmpty() && !url.equals("type.googleapis.com")) {
			ProtobufConfiguration protobufConfiguration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
			// Caching and the heuristic TTL come from the global protobuf configuration.
			return source.loadDescriptorRegistry(protobufConfiguration.isCacheDescriptors(), protobufConfiguration.getHeuristicTTL(), url);
		} else {
			throw new DescriptorMissingException();
		}
	}

	@SneakyThrows
	private ParsedProtobufMessage decodeMessage(
		Transaction t,
		int direction,
		DescriptorRegistry registry, MessageType mt,
		boolean isJson, boolean isDelimited, Exception tryLaterParseException) {

		List<Message> messages;
		if (isJson) {
			// Framing has no meaning for JSON; this is reached when a config marks JSON with
			// unknown framing and the guessing path retries with delimited set to true.
			if (isDelimited) throw new IllegalArgumentException();
			try (Reader reader = new StringReader(getBodyText(t, direction))) {
				// The JSON body is parsed as a single message, with a type registry of every known
				// descriptor so Any fields can resolve.
				messages = Collections.singletonList(mt.parseReader(buildTypeRegistry(registry), reader));
			}
		} else {
			try (InputStream inputStream = getBodyStream(t, direction)) {
				// Binary input may hold several messages when delimited, hence the list.
				messages = mt.parseStream(inputStream, isDelimited);
			}
		}
		// The earlier error is attached only when the message type says its errors are reportable;
		// otherwise it is dropped.
		return new ParsedProtobufMessage(registry,
			mt.getName(),
			mt.getDescriptor(),
			isJson, isDelimited, messages,
			mt.isErrorReportable() ? tryLaterParseException : null);
	}

	private ViewerPanel createErrorViewer(
		Transaction t, int direction,
		ProtobufMessageInfo mi,
		Throwable e) {
		String message;
		// Branches are tested in order, so InvalidProtocolBufferException, a subclass of
		// IOException, must stay ahead of the IOException branch to get its own message.
		if (e instanceof DescriptorMissingException) {
			message = "未指定描述符";

		} else if (e instanceof MimeTypeParseException) {
			message = "解析Content-Type标头时出错: " + e.getMessage();

		} else if (e instanceof URISyntaxException) {
			message = "无效的描述符URL '" + mi.getDescriptorUrl() + "': " + e.getMessage();

		} else if (e instanceof IllegalArgumentException &&
			"URI不是绝对的".equals(e.getMessage())) {
			message = "无效的描述符URL '" + mi.getDescriptorUrl() + "', 它必须以有效协议开头 (通常是 'http:' 或 'https:')";

		} else if (e instanceof DescriptorValidationException) {
			message = "分析从中检索的描述符文件时出错 '" + mi.getDescriptorUrl() + "': " + e.getMessage();

		} else if (e instanceof MessageTypeMissingException) {
			message = "未指定消息类型.";

		} else if (e instanceof InvalidProtocolBufferException) {
			message = "错误解析消息: " + e.getMessage() + "  检查是否指定了正确的消息类型.";

		} else if (e instanceof NoSuchMessageTypeException) {
			message = "指定的消息类型 (" +
				((NoSuchMessageTypeException) e).getMessageType() +
				") 在以下位置找不到 " +
				(StringUtils.isBlank(mi.getDescriptorUrl()) ? "" : "指定的描述符文件或 ") + "在描述符注册表.";

		} else if (e instanceof IOException) {
			message = "从中检索描述符文件时发生IO异常 '" + mi.getDescriptorUrl() + "': " + e.getMessage();

		} else {
			// Fallback text includes the exception's toString, which names its class.
			message = "无法分析数据 (" + e + ")";
		}

		return createMessagePanel(t, direction, mi, message);
	}

	/**
	 * No viewer config gives HEADER; a config plus a per-transaction property gives VIEW_AS_TYPE;
	 * a config alone gives VIEWER_MAPPING.
	 */
	private ConfigLocation getConfigLocation(Transaction transaction, int direction) {
		if (viewerContentTypeConfig == null) {
			return ConfigLocation.HEADER;
		} else if (getTransactionContentTypeConfig(transaction, direction) != null) {
			return ConfigLocation.VIEW_AS_TYPE;
		} else {
			return ConfigLocation.VIEWER_MAPPING;
		}
	}

	private static TransactionViewerContentTypeManager$ViewerContentTypeConfig getTransactionContentTypeConfig(Transaction transaction, int direction) {
		TransactionViewerContentTypeManager$ViewerContentTypeConfig config;
		// Bit 1 of the direction picks the request key, otherwise the response key;
		// setTransactionContentTypeConfig writes to the same keys, so a config stored there is
		// found here.
		if ((direction & 1) != 0) {
			config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
		} else {
			config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
		}
		return config;
	}

	static void setTransactionContentTypeConfig(Transaction transaction, int direction, TransactionViewerContentTypeManager$ViewerContentTypeConfig config) {
		if ((direction & 1) != 0) {
			transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
		} else {
			transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
		}
	}

	private ViewerPanel createMessagePanel(final Transaction transaction, final int direction, final ProtobufMessageInfo messageInfo, String description) {
		final JPanel bodyPanel = new JPanel();
		bodyPanel.setOpaque(false);
		// Insets are 5 top, 6 left, 5 bottom, 6 right; the first column fills and grows for the
		// label and the second fits the button.
		bodyPanel.setLayout(new MigLayout("ins 5 6 5 6", "[fill,grow][]"));
		bodyPanel.add(FormUtils.createLabel(description, 200));
		bodyPanel.add(new JButton(new AbstractAction("设置") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JPanel panel = new JPanel(FormUtils.createLayout("hidemode 3"));
				final ProtobufViewerOptionsPanel optionsPanel = new ProtobufViewerOptionsPanel();
				// messageInfo is null when the header could not be parsed, and the dialog then
				// starts with no type and JSON unselected.
				optionsPanel.setDescriptorName(messageInfo == null ? null : messageInfo.getMessageType());
				optionsPanel.setMessageKind(messageInfo == null ? null : messageInfo.isDelimited());
				optionsPanel.setJsonSelected(messageInfo == null ? false : messageInfo.isJson());
				optionsPanel.addToPanel(panel);
				panel.add(FormUtils.createBlurb(getDescriptionText()), "span,left,growx");

				// The dialog's action is a RewriteTool built from this transaction, direction and
				// the options panel.
				DialogPlacer.showDialog("视图设置", panel, new RewriteTool(transaction, direction, optionsPanel), CharlesFrame.getInstance());
			}

			private String getDescriptionText() {
				boolean request = (direction & 1) != 0;
				String kind = request ? "请求" : "response";
				String answer = "此对话框更改用于查看此内容的设置 " + kind +
					".  更改所有的默认视图设置 " + kind + " " +
					(request ? "to" : "from") + " 此位置请配置查看器映射.";
				return answer;
			}
		}), "wmin button");

		final JPanel viewerPanel = new JPanel(new BorderLayout());
		viewerPanel.setOpaque(false);

		// "Center" and "South" are the BorderLayout constraint strings; the separator divides the
		// notice from content below it.
		viewerPanel.add(bodyPanel, "Center");
		viewerPanel.add(new JSeparator(), "South");
		viewerPanel.setBorder(new EmptyBorder(0, 0, 2, 0));
		return new ViewerPanel(viewerPanel);
	}

	@SneakyThrows
	protected final String toJson(DescriptorRegistry descriptorRegistry, Message message) {
		return JsonFormat.printer()
			.usingTypeRegistry(buildTypeRegistry(descriptorRegistry))
			.print(message);
	}

	/**
	 * A message as text in the body's encoding: JSON, or else protobuf text format.
	 */
	protected final String encodeMessage(String encoding, Message message) throws IOException {
		// Only the exact string "json" selects JSON; any other value, including null, gives text
		// format, and unlike toJson no type registry is used.
		return "json".equals(encoding) ? JsonFormat.printer().print(message) : TextFormat.printer().printToString(message);
	}

	/**
	 * Every descriptor in the registry is added so Any fields of any known type can be resolved.
	 */
	private static JsonFormat.TypeRegistry buildTypeRegistry(DescriptorRegistry descriptorRegistry) {
		JsonFormat.TypeRegistry.Builder builder = JsonFormat.TypeRegistry.newBuilder();
		for (Descriptors.Descriptor descriptor : descriptorRegistry.getDescriptors()) {
			builder.add(descriptor);
		}
		return builder.build();
	}

	/**
	 * Records where the message settings came from; toString returns the label passed to each
	 * constant.
	 */
	enum ConfigLocation {
		HEADER("Content-Type header"),
		VIEW_AS_TYPE("已配置 '查看为' 类型"),
		VIEWER_MAPPING("viewer mapping");

		private final String display;

		ConfigLocation(String display) {
			this.display = display;
		}

		@Override
		public final String toString() {
			return display;
		}
	}
}
