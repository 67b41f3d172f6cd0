/*
 * Dialog listener whose onClick ignores every button and does nothing.
 */
package com.zalvira.wearei3.activities;

import android.content.DialogInterface;

class RoutePlannerDialogClickListener
  implements DialogInterface.OnClickListener
{
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
