/*
 * Shows a Flash SWF body as a tree table of header facts plus a summary of its font tags.
 * isViewable accepts the SWF content type outright and otherwise checks the body with
 * SwfHeader.isSwf. createViewerComponent opens the body stream twice. The first pass reads the
 * header, and a failure there returns an error panel. The second pass parses the whole movie for
 * fonts: an early end of data keeps what was parsed, and other I/O errors are only logged. The
 * finished tree is shown with its root hidden.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.lib.EncodingRatioCalculator;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.swfx.swf.AnonymousFontTag;
import org.swfx.swf.FontTag;
import org.swfx.swf.SwfHeader;
import org.swfx.swf.SwfMovie;
import org.swfx.swf.SwfTag;

public final class SWFBodyViewer extends AbstractTransactionViewer {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer");

	private JTreeTable treeTable;
	/**
	 * Formats byte counts for the length cell and the font size cells.
	 */
	private final EncodingRatioCalculator sizeFormatter = new EncodingFactory();

	@Override
	public final String getTitle() {
		return "SWF";
	}

	@Override
	public final TransactionViewer$ViewerContentType getContentType() {
		return TransactionViewer$ViewerContentType.SWF;
	}

	@Override
	public final boolean isViewable(Transaction transaction, int section) {
		final String contentType = ViewerUtils.getContentType(transaction, section);
		final InputStream body = getBodyStream(transaction, section);
		// A missing content type or body rules the section out before any header check.
		if(contentType == null || body == null) {
			return false;
		}
		// The match is exact, so a content type with parameters falls through to the header check.
		if(contentType.equals("application/x-shockwave-flash")) {
			return true;
		}
		try {
			// An I/O error during the check counts as not SWF.
			return SwfHeader.isSwf(body);
		} catch(IOException e) {
			// ignore
			return false;
		}
	}

	@Override
	public final ViewerPanel createViewerComponent(Transaction transaction, int type) {
		final DefaultTreeTableNode root = new DefaultTreeTableNode("Root");

		// try-with-resources closes the stream, including on the early null return.
		try(final InputStream is = getBodyStream(transaction, type)) {
			if(is == null) {
				return null;
			}
			final SwfHeader header = new SwfHeader();
			header.read(is);
			root.add(new DefaultTreeTableNode("版本", "" + header.getVersion()));
			root.add(new DefaultTreeTableNode("压缩", "" + header.getCompression()));
			root.add(new DefaultTreeTableNode("长度", sizeFormatter.formatSize(header.getLength())));
			// SWF frame sizes are stored in twips, twentieths of a pixel, so a width of 11000 is
			// shown as 550; integer division drops any remainder.
			root.add(new DefaultTreeTableNode("宽度", "" + header.getFrameSize().getWidth() / 20));
			root.add(new DefaultTreeTableNode("高度", "" + header.getFrameSize().getHeight() / 20));
			root.add(new DefaultTreeTableNode("帧率", "" + header.getFrameRate()));
			root.add(new DefaultTreeTableNode("帧", "" + header.getFrameCount()));
		} catch(IOException e) {
			logger.log(Level.WARNING, e.toString(), e);
			// A header that cannot be read ends the build with an error panel, so no partial tree
			// is shown.
			return createErrorPanel(e.toString());
		}

		// A fresh stream is requested, because the first one was read past the header and then
		// closed.
		try(final InputStream content = getBodyStream(transaction, type)) {
			final SwfMovie swfMovie = new SwfMovie();
			swfMovie.parse(content);
			final DefaultTreeTableNode fonts = new DefaultTreeTableNode("Fonts");
			{
				// Running total of font tag lengths, shown on the Fonts branch; for example, tags
				// of 1200 and 300 bytes give 1500.
				int fontSize = 0;
				for(final Object iTag : swfMovie.getTags().asList()) {
					final SwfTag tag = (SwfTag)iTag;
					if(tag instanceof FontTag) {
						final FontTag fontTag = (FontTag)tag;
						// Each named font tag gets a row with its tag name and size. Beneath it go
						// rows for name, style, flags, glyph count and characters, plus the
						// kerning record count when kerning is present.
						final DefaultTreeTableNode node = new DefaultTreeTableNode(fontTag.getTagName(), sizeFormatter.formatSize(tag.getLength()));
						node.add(new DefaultTreeTableNode("名称", fontTag.getFontName()));
						node.add(new DefaultTreeTableNode("Style", fontTag.getStyle()));
						node.add(new DefaultTreeTableNode("标志", fontTag.getFlags()));
						node.add(new DefaultTreeTableNode("字数统计", "" + fontTag.getGlyphCount()));
						node.add(new DefaultTreeTableNode("Chars", new String(fontTag.getCharacters())));
						if(fontTag.getKerning() != null) {
							node.add(new DefaultTreeTableNode("Kerning", fontTag.getKerning().length + " records"));
						}
						fonts.add(node);
						fontSize += tag.getLength();
					} else if(tag instanceof AnonymousFontTag) {
						final AnonymousFontTag textTag = (AnonymousFontTag)tag;
						final DefaultTreeTableNode node = new DefaultTreeTableNode("<Anonymous>", sizeFormatter.formatSize(tag.getLength()));
						node.add(new DefaultTreeTableNode("字数统计", "" + textTag.getGlyphCount()));
						fonts.add(node);
						fontSize += tag.getLength();
					} else {
						if(logger.isLoggable(Level.FINER)) {
							logger.finer("不支持的标记: " + tag);
						}
					}
				}
				// The Fonts branch is added only if at least one font row went into it.
				if(!fonts.isLeaf()) {
					fonts.setValue(sizeFormatter.formatSize(fontSize));
					root.add(fonts);
				}
			}
		} catch(EOFException eofe) {
			// just parsed what was possible
		} catch(IOException e) {
			// Any other parse error is logged, and the header rows already built are still shown.
			logger.log(Level.WARNING, "SWF正文查看器无法解析SWF: " + transaction + ": " + e, e);
		}

		final DefaultTreeTableModel treeTableModel = new DefaultTreeTableModel(root);
		treeTableModel.addColumn("名称");
		treeTableModel.addColumn("值");

		treeTable = new ValueToolTipTreeTable(treeTableModel);
		treeTable.getTree().setRootVisible(false);
		// Handles are always shown, because the Fonts branch can have children.
		treeTable.getTree().setShowsRootHandles(true);
		treeTable.addMouseListener(new TableMouseListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

		configureTable(treeTable);

		TreePathUtils.expand(treeTable.getTree(), true, 1);

		return new ViewerPanel(treeTable);
	}
}
