/*
 * Header for the extended directed-activity column: five MigLayout columns hold Pending, Active,
 * the centred column title, Active and Pending, in the order in which the cell renderer adds its
 * job-count labels. The four side columns are fixed at 50 pixels, and the middle one fills and
 * shrinks.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ExtendedDirectedActivityHeaderRenderer extends DefaultHeaderRenderer {
	public ExtendedDirectedActivityHeaderRenderer(I18Ner i18n, Column column) {
		super(i18n, column);
		setLayout(
				new MigLayout(
						"debug, insets 0",
                        "3[l, fill, 50!]3[l, fill, 50!]3[c, fill, shrink, grow]3[r, fill, 50!]3[r, fill, 50!]3",
						"0[c, fill, grow]0")
		);
	}

	@Override
	protected void addComponents() {
        final JLabel[] jobs = new JLabel[4];
        for (int i = 0; i < jobs.length; i++) {
            jobs[i] = createLabel(i18n);
            jobs[i].setHorizontalAlignment(SwingConstants.LEADING);
            // Font.decode("Arial-8") yields plain Arial at size 8.
            jobs[i].setFont(Font.decode("Arial-8"));
            jobs[i].setIcon(i18n.getIcon("jobs-icon"));
            jobs[i].setBorder(border);
        }

        // Each translated string is looked up once and shared by the two mirrored labels.
        final String pending = i18n.x("Pending");
        final String active = i18n.x("Active");
        jobs[0].setText(pending);
        jobs[1].setText(active);
        jobs[2].setText(active);
        jobs[3].setText(pending);

        // No cell constraints are given, so the five components fill the five columns in add
        // order.
        add(jobs[0]);
        add(jobs[1]);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        add(label);
        add(jobs[2]);
        add(jobs[3]);
    }
}
