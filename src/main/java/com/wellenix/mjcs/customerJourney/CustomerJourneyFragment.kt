package com.wellenix.mjcs.customerJourney

import androidx.fragment.app.Fragment

/** A screen a journey shows before one of its steps (see [CustomerJourneyNavigator.actionBefore]). */
abstract class CustomerJourneyFragment : Fragment()
