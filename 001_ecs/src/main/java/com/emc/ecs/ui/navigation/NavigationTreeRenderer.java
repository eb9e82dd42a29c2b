/*
 * Renders navigation nodes with one shared panel holding an icon label and a name label, set up
 * again for every row it draws. The icon is looked up from the handle type's simple name plus
 * "-icon", the text comes from the node's name, and the background follows the same ROLL_OVER row
 * that the panel's tree UI uses. Values that are not navigation nodes fall back to a stock
 * DefaultTreeCellRenderer.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

public class NavigationTreeRenderer implements TreeCellRenderer
{
   private final DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

   /**
    * One instance is reused for all rows, so each call must set every property, or the previous
    * row's value carries over.
    */
   private final JPanel renderer = new JPanel(new MigLayout("ins 0", "[][]"));

   private final JLabel nameLabel;
   private final I18Ner i18n;
   private final NavigationController controller;

   public static final String ROLL_OVER = "ROLL_OVER";
   public static final String CLICKED = "CLICKED";

   private static final Logger log = LoggerFactory.getLogger(NavigationTreeRenderer.class);

   private final JLabel iconLabel;

   public NavigationTreeRenderer(I18Ner i18n, NavigationController controller)
   {
      this.i18n = i18n;
      this.controller = controller;

      renderer.setBackground(i18n.getColor("navigation-panel-bg-color"));
      iconLabel = new JLabel();
      // The icon label is hidden and laid out with hidemode 2, and the type icon goes on the name
      // label instead.
      iconLabel.setVisible(false);
      renderer.add(iconLabel, "hidemode 2");
      nameLabel = new JLabel();
      nameLabel.setBackground(i18n.getColor("navigation-panel-bg-color"));
      nameLabel.setFont(i18n.getFont("navigation-panel-tree-font"));
      nameLabel.setForeground(i18n.getColor("navigation-panel-fg-color"));
      renderer.add(nameLabel);
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      Component returnValue = null;

      if ( (value != null) && (value instanceof NavigationTreeNode))
      {
         NavigationTreeNode treeNode = (NavigationTreeNode) value;

         nameLabel.setIcon(i18n.getIcon(treeNode.getHandle().getType().getSimpleName() + "-icon"));

         String name = treeNode.getName();

         nameLabel.setText(name);

         if ( (tree.getClientProperty(NavigationTreeRenderer.ROLL_OVER) != null)
               && (row == (Integer) tree.getClientProperty(NavigationTreeRenderer.ROLL_OVER)))
         {
            renderer.setBackground(i18n.getColor("navigation-panel-rollover-color"));
         }
         else
         {
            renderer.setBackground(i18n.getColor("navigation-panel-bg-color"));
         }

         FontMetrics fm = SwingUtilities2.getFontMetrics(tree, i18n.getFont("nameLabel"));

         int W = SwingUtilities.computeStringWidth(fm, nameLabel.getText());
         // Preferred width is the text width plus 45, never under 120: a 60-pixel name gives 120
         // and a 100-pixel name gives 145. Height is fixed at 15.
         renderer.setPreferredSize(new Dimension(Math.max(120, W + 45), 15));

         returnValue = renderer;
      }

      if (returnValue == null)
      {
         // ideally, this doesn't happen very often
         returnValue = defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      }

      return returnValue;
   }
}
