package com.emc.ecs.ui.commands.common;

import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.util.i18n.I18Ner;

import java.text.NumberFormat;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Widget that displays three numbers describing the progress.
 * In progress, successful, and failed.
 * All labels are initially disabled; the progress label is enabled
 * while something is in progress, and the successful or failed label
 * is enabled once a task finishes with that result
 */
public class TriNumProgBar extends JPanel {
    private final I18Ner i18n;
    private final StatefulTextField progLabel;
    private final StatefulTextField xLabel;
    private final StatefulTextField vLabel;
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private int inProg = 0;
    private int failed = 0;
    private int successful = 0;

    public TriNumProgBar(I18Ner i18n) {
        // Three 46 px columns, one per label, separated by 3 px gaps.
        super(new MigLayout("ins 0", "[46]3![46]3![46]"));
        numberFormat.setMinimumIntegerDigits(1);
        // At least one digit and no grouping, so zero shows "0" and 1200 shows "1200", not
        // "1,200".
        numberFormat.setGroupingUsed(false);
        setOpaque(false);
        this.i18n = i18n;
        progLabel = new StatefulTextField(i18n, 3, false, true, true);
        vLabel = new StatefulTextField(i18n, 3, false, true, true);
        xLabel = new StatefulTextField(i18n, 3, false, true, true);
        progLabel.setText(numberFormat.format(inProg));
        vLabel.setText(numberFormat.format(successful));
        xLabel.setText(numberFormat.format(failed));
        progLabel.setEnabled(false);
        vLabel.setEnabled(false);
        xLabel.setEnabled(false);
        progLabel.setProgress(false);
        // vLabel is the successful count and xLabel the failed count, matching finishOne.
        vLabel.setFinished(true);
        xLabel.setFinished(false);
        add(progLabel);
        add(vLabel);
        add(xLabel);

    }


    public void setInProg(int inProg)
    {
        int prevInProg = this.inProg;
        this.inProg = inProg;
        progLabel.setText(numberFormat.format(inProg));
        // This always enables the label, even for zero. finishOne disables it again once nothing
        // is in progress.
        progLabel.setEnabled(true);
        // The progress state only changes when the count crosses zero. 3 to 2 leaves it alone, 1
        // to 0 turns it off and 0 to 2 turns it on.
        if(prevInProg == 0 != (inProg == 0))
        {
            progLabel.setProgress(inProg > 0);
        }
    }

    /**
     * called when finished a single task
     *
     * @param success set this to true if that task finished successful
     */
    public void finishOne(boolean success)
    {
        if(success)
        {
            setSuccessful(successful + 1);
            vLabel.setEnabled(true);
        }
        else
        {
            setFailed(failed+1);
            xLabel.setEnabled(true);
        }
        // There is no floor: finishing with nothing in progress gives -1, and isFinished then
        // returns false.
        setInProg(inProg-1);
        progLabel.setEnabled(inProg>0);
    }

    /**
     * one of the operations failed
     *
     * @param failed displays the number of failures
     */
    public void setFailed(int failed) {
        this.failed = failed;
        xLabel.setText(numberFormat.format(failed));
    }

    /**
     * display the number of successfully finished operations
     *
     * @param successful number of successful elements
     */
    public void setSuccessful(int successful) {
        this.successful = successful;
        vLabel.setText(numberFormat.format(successful));
    }

    public boolean isFinished() {
        // True only at exactly zero; negative counts are not finished.
        return inProg==0;
    }

}
