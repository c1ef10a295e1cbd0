/*
 * A Swing tree that shows a source list: category rows under a hidden root, with item rows beneath
 * them. Its selection model accepts one path at a time and only paths more than two levels deep,
 * so category rows are never selected. When BG_TSystem.MAC_OS_X is set, updateUI installs
 * SourceListUI. That UI stretches every row to the container width, fills a flat background, draws
 * a gradient behind the lead selected row and skips the connecting lines. SourceListUI's
 * mCalculatingSize counter turns the stretching off while size queries run, so those queries
 * measure node content rather than the current width. main builds a small demo list inside a
 * scroll pane.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Displays a Source list whose rows always take up the full available width
 */
@SuppressWarnings("serial")
public class BG_TSourceList extends JTree {
	public static void main(String[] args) {
		try {
			// A failure here only prints the trace, and the demo goes on with whatever look and
			// feel is already installed.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		DefaultMutableTreeNode views = new DefaultMutableTreeNode("Views");

		views.add(new DefaultMutableTreeNode("Files"));
		views.add(new DefaultMutableTreeNode("Pages"));
		views.add(new DefaultMutableTreeNode("Products"));
		views.add(new DefaultMutableTreeNode("Proofs"));
		views.add(new DefaultMutableTreeNode("Plates"));
		views.add(new DefaultMutableTreeNode("Tasks"));
		views.add(new DefaultMutableTreeNode("Queues"));
		views.add(new DefaultMutableTreeNode("Milestones"));
		views.add(new DefaultMutableTreeNode("Hotfolders"));
		views.add(new DefaultMutableTreeNode("Tickets"));

		DefaultMutableTreeNode actions = new DefaultMutableTreeNode("Actions");

		actions.add(new DefaultMutableTreeNode("To-Do's"));
		actions.add(new DefaultMutableTreeNode("Notes"));

		// Path counts include this root: categories have count 2 and their children count 3, so
		// only the children pass isItemPath.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		root.add(views);
		root.add(actions);

		DefaultTreeModel treeModel = new DefaultTreeModel(root);

		BG_IFormatter formatter = new BG_IFormatter() {
			public String getString(Object inObject) {
				return inObject.toString();
			}
		};

		BG_IImager imager = new BG_IImager() {
			public ImageIcon getImage(Object inObject) {
				// The icon name comes from the lowercased node text, for example "Hotfolders"
				// becomes "view_hotfolders".
				return getScaledImage(
						BG_TImageIcon.LoadImageFor("view_" + inObject.toString().toLowerCase()));
			}

			public ImageIcon getPrototypeImage() {
				return getScaledImage(BG_TImageIcon.LoadImageFor("view_files"));
			}

			ImageIcon getScaledImage(ImageIcon inImage) {
				// A missing image gives a null icon instead of failing on getImage().
				if (inImage == null) {
					return null;
				}

				return new ImageIcon(inImage.getImage().getScaledInstance(18, 18, Image.SCALE_SMOOTH));
			}
		};

		BG_TSourceList sourceList = new BG_TSourceList();

		// The renderer is set before the size is computed because setCellRenderer fixes the row
		// height that the next line reads. With 20-pixel rows the preferred height is 220.
		sourceList.setCellRenderer(new BG_TSourceListRenderer(formatter, imager));
		sourceList.setModel(treeModel);
		sourceList.setPreferredSize(new Dimension(150, sourceList.getPreferredRowHeight() * 11));

		JFrame frame = new JFrame();

		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.add(new JScrollPane(sourceList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		frame.pack();
		frame.setVisible(true);
	}

	public BG_TSourceList() {
		// Drops the sample model JTree builds by default, leaving an empty tree until a model is
		// set.
		setModel(null);

		setSelectionModel(new SelectionModel());

		setFocusable(false);
	}
	/**
	 * * Remember to replace the UI on updateUI()...
	 */
	@Override
	public void updateUI() {
		// The look and feel's UI is installed first and then replaced, so the choice below is
		// reapplied each time the look and feel changes.
		super.updateUI();
		// If Mac OSX, use our specfic UI
		if (BG_TSystem.MAC_OS_X) {
			setUI(new SourceListUI());
		}
		else {
			// Otherwise use the standard Outlook bar UI from our theme
			// manager
			setUI(BG_TTheme.createOutlookBarUI());
		}
	}
	/**
	 * Convenience Method for getting the row height
	 */
	public int getPreferredRowHeight() {
		// Stays 0 when there is no renderer or it returns no component.
		int preferredRowHeight = 0;

		TreeCellRenderer cellRenderer = getCellRenderer();

		if (cellRenderer != null) {
			// Measures a dummy row with a null value as row 1, so the renderer must accept a null
			// value.
			Component component =
					cellRenderer.getTreeCellRendererComponent(this, null, false, false, false, 1, false);

			if (component != null) {
				preferredRowHeight = component.getPreferredSize().height;
			}
		}

		return preferredRowHeight;
	}

	@Override
	public void setCellRenderer(TreeCellRenderer x) {
		super.setCellRenderer(x);
		// A result of 0 makes JTree ask the renderer for each row's height instead of using a
		// fixed height.
		setRowHeight(getPreferredRowHeight());
	}

	public boolean isCategoryRow(int row) {
		return !isItemRow(row);
	}

	public boolean isItemRow(int row) {
		return isItemPath(getPathForRow(row));
	}

	public boolean isItemPath(TreePath path) {
		// Null paths, such as those for rows out of range, count as category rows through
		// isCategoryRow.
		return (path != null) && (path.getPathCount() > 2);
	}

	private class SelectionModel extends DefaultTreeSelectionModel {
		public SelectionModel() {
			setSelectionMode(SINGLE_TREE_SELECTION);
		}

		private boolean canSelect(TreePath path) {
			return isItemPath(path);
		}

		@Override
		public void setSelectionPath(TreePath path) {
			// Category and null paths are ignored and the current selection is kept, so clearing
			// has to go through clearSelection or an empty setSelectionPaths.
			if (canSelect(path)) {
				super.setSelectionPath(path);
			}
		}

		@Override
		public void setSelectionPaths(TreePath[] paths) {
			// A null or empty array clears the selection
			if (paths == null || paths.length == 0 || canSelect(paths[0])) {
				super.setSelectionPaths(paths);
			}
		}
	}

	private static class SourceListUI extends BasicTreeUI {
		/**
		 * Nesting depth of the size methods below. While it is above 0,
		 * FullWidthNodeDimensionsHandler reports natural widths.
		 */
		private int mCalculatingSize = 0;

		@Override
		protected void completeUIInstall() {
			super.completeUIInstall();

			tree.setOpaque(false);
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			tree.setLargeModel(true);

			// Item rows sit two pixels further right than the default left indent.
			setRightChildIndent(getLeftChildIndent() + 2);
		}

		@Override
		protected void installListeners() {
			super.installListeners();
			BG_TRepainter.repaintComponentOnWindowFocusChanges(tree);
		}

		@Override
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			return new FullWidthNodeDimensionsHandler();
		}

		@Override
		public Rectangle getPathBounds(JTree tree, TreePath path) {
			Rectangle bounds = super.getPathBounds(tree, path);

			if (bounds != null) {
				// Widening the bounds to the full row lets JTree.getPathForLocation hit the row
				// anywhere across its width, not only over the label.
				bounds.x = 0;
				bounds.width = tree.getWidth();
			}

			return bounds;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			Graphics2D background = (Graphics2D) g.create();

			// Fill background
			Border backgroundPainter = UIManager.getBorder("List.sourceListBackgroundPainter");

			// The painter is created once and stored in UIManager defaults, so every source list
			// shares it and a look and feel can supply its own under this key.
			if (backgroundPainter == null) {
				backgroundPainter = new BackgroundPainter();
				UIManager.put("List.sourceListBackgroundPainter", backgroundPainter);
			}

			backgroundPainter.paintBorder(c, background, 0, 0, c.getWidth(), c.getHeight());
			background.dispose();

			// Draw background selection. We always use the lead as there is only
			// one "active"
			// selected row at a time
			final int selectedRow = getSelectionModel().getLeadSelectionRow();

			// A selected item inside a collapsed category gets no highlight.
			if ((selectedRow >= 0) && tree.isVisible(tree.getPathForRow(selectedRow))) {
				Rectangle bounds = tree.getRowBounds(selectedRow);
				Graphics2D selectedBackground = (Graphics2D) g.create();

				Border selectedBackgroundPainter =
						UIManager.getBorder("List.sourceListSelectionBackgroundPainter");

				if (selectedBackgroundPainter == null) {
					selectedBackgroundPainter = new SelectionBackgroundPainter();
					UIManager.put("List.sourceListSelectionBackgroundPainter", selectedBackgroundPainter);
				}

				// The translation moves the origin to the top of the row, so the painter always
				// draws from y 0 and its cached gradient fits every row of the same height.
				selectedBackground.translate(0, bounds.y);
				selectedBackgroundPainter.paintBorder(c, selectedBackground, 0, 0, c.getWidth(),
						bounds.height);

				selectedBackground.dispose();
			}

			// Draw disclosure triangles
			super.paint(g, c);
		}

		@Override
		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
			// Suppresses the horizontal connecting lines.
			return;
		}

		@Override
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets,
				TreePath path) {
			// Suppresses the vertical connecting lines.
			return;
		}

		@Override
		public Dimension getMinimumSize(JComponent c) {
			// Without the counter, node widths would follow the current width, and the measured
			// size would feed back into itself.
			mCalculatingSize++;

			final Dimension size = super.getMinimumSize(c);

			mCalculatingSize--;

			return size;
		}

		@Override
		public Dimension getPreferredSize(JComponent c, boolean checkConsistancy) {
			mCalculatingSize++;

			final Dimension size = super.getPreferredSize(c, checkConsistancy);

			// Adds 20 pixels of slack to the content width.
			size.width += 20;

			mCalculatingSize--;

			return size;
		}

		@Override
		public Dimension getMaximumSize(JComponent c) {
			mCalculatingSize++;

			final Dimension size = super.getMaximumSize(c);

			mCalculatingSize--;

			return size;
		}

		private class FullWidthNodeDimensionsHandler extends NodeDimensionsHandler {
			private FullWidthNodeDimensionsHandler() {
				super();
			}

			@Override
			public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded,
					Rectangle size) {
				Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);

				// Outside size queries a row spans to the right edge: in a 150-pixel viewport, a
				// row starting at x 20 gets width 130.
				if (mCalculatingSize == 0) {
					// Inside a scroll pane the viewport width is used, so rows match the visible
					// area rather than the tree's own width.
					int containerWidth = tree.getParent() instanceof JViewport ? tree.getParent().getWidth()
							: tree.getWidth();

					dimensions.width = containerWidth - getRowX(row, depth);
				}

				return dimensions;
			}
		}

		private static class BackgroundPainter implements Border {
			private final Color mBackgroundColor = new Color(214, 221, 229);

			public Insets getBorderInsets(Component c) {
				// Returns no insets because this painter only fills an area.
				return null;
			}

			public boolean isBorderOpaque() {
				return false;
			}

			/**
			 * Fills the given rectangle with one flat colour.
			 */
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				g.setColor(mBackgroundColor);
				g.fillRect(x, y, width, height);
			}
		}

		private static class SelectionBackgroundPainter implements Border {
			private final Color mTopLineColor = new Color(145, 160, 192);
			private final Color mTopGradientColor = new Color(162, 177, 207);
			private final Color mBottomGradientColor = new Color(110, 129, 169);
			private GradientPaint mCachedPaint;

			public Insets getBorderInsets(Component c) {
				return null;
			}

			public boolean isBorderOpaque() {
				return false;
			}

			/**
			 * Works on a copy of the graphics so the paint and colour set here do not reach the
			 * caller.
			 */
			public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
				Graphics2D g = (Graphics2D) graphics.create();

				Point p1 = new Point(0, y);
				Point p2 = new Point(0, y + height);

				// The gradient is rebuilt only when the row's y or height changes. After the
				// translation in paint, y is 0 for every row.
				if (mCachedPaint == null) {
					mCachedPaint = new GradientPaint(p1, mTopGradientColor, p2, mBottomGradientColor);
				}
				else {
					if (!mCachedPaint.getPoint1().equals(p1) || !mCachedPaint.getPoint2().equals(p2)) {
						mCachedPaint = new GradientPaint(p1, mTopGradientColor, p2, mBottomGradientColor);
					}
				}

				g.setPaint(mCachedPaint);
				g.fillRect(x, y, width, height);

				g.setColor(mTopLineColor);
				// Draws a one-pixel line along the top of the selected row.
				g.drawLine(x, y, x + width, y);

				g.dispose();
			}
		}
	}
}
