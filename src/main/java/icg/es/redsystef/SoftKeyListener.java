/*
 * Turns soft keypad presses into edits of the activity's price field and submits the price on
 * INTRO. DEL removes the last character, "." is accepted once, "x" and "-" are ignored and other
 * keys are appended. On INTRO the price goes to sendPayment when overpayment is allowed or it does
 * not exceed finalAmount; otherwise the field is reset with a message.
 */
package icg.es.redsystef;

import android.view.View;

import icg.es.redsystef.utils.OnSoftKeyClickedListener;

import java.math.BigDecimal;
import java.util.Objects;

class SoftKeyListener implements OnSoftKeyClickedListener
{
    final TransactionActivity activity;
    final String pathDocData;
    /**
     * True when the request had neither a document path nor document data.
     */
    final boolean noDocData;
    final int overPaymentType;

    SoftKeyListener (TransactionActivity activity, String pathDocData, boolean noDocData, int overPaymentType)
    {
        this.activity = activity;
        this.pathDocData = pathDocData;
        this.noDocData = noDocData;
        this.overPaymentType = overPaymentType;
    }

    @Override
    public void onSoftKeyClicked (String keyValue)
    {
        // Taken before the edit and used to place the cursor after it.
        int length = activity.priceEditText.getText().length();

        if (Objects.equals (keyValue, "DEL"))
        {
            if (length > 0)
            {
                activity.priceEditText.getText().delete (length - 1, length);
                activity.priceEditText.setSelection (length - 1);
            }
        }
        else if (Objects.equals (keyValue, "INTRO"))
        {
            try
            {
                String editPrice = activity.priceEditText.getText().toString();

                System.out.println ("onSoftKeyClicked. INTRO. pathDocData: " + pathDocData + ", noDocData: " + noDocData
                        + ", editPrice: " + editPrice + ", finalAmount: " + activity.finalAmount);

                if (!editPrice.isEmpty() && !editPrice.equals ("."))
                {
                    BigDecimal price = new BigDecimal (editPrice);

                    // Overpayment needs an overPaymentType other than -1 and document data.
                    // Example: finalAmount 22.50 and typed 30 is sent with document data and
                    // rejected without it.
                    if ((overPaymentType != -1 && !noDocData) || price.compareTo (activity.finalAmount) <= 0)
                        activity.sendPayment (price, BigDecimal.ZERO);
                    else
                    {
                        activity.subtitleTextView.setText (activity.getString (R.string.overpay_not_allowed));
                        activity.subtitleTextView.setVisibility (View.VISIBLE);

                        activity.priceEditText.setText (activity.finalAmount.toString());
                        activity.priceEditText.setSelection (activity.priceEditText.getText().length());
                    }
                }
            }
            catch (Exception e)
            {
                activity.log ("onCreate > onSoftKeyClicked Exception: " + e.getMessage());
                activity.setTransactionResultWithException (e.getMessage(), "onCreate");
            }
        }
        else if (Objects.equals (keyValue, "."))
        {
            // A second decimal point is ignored.
            if (!String.valueOf (activity.priceEditText.getText()).contains ("."))
            {
                activity.priceEditText.setText (activity.priceEditText.getText() + keyValue);
                activity.priceEditText.setSelection (length + 1);
            }
        }
        else if (!Objects.equals (keyValue, "x") && !Objects.equals (keyValue, "-"))
        {
            activity.priceEditText.setText (activity.priceEditText.getText() + keyValue);
            activity.priceEditText.setSelection (length + 1);
        }
    }
}
