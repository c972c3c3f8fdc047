package com.belnenia.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for MobileAppScreen.kt, keyed by their composition keys.
internal object `ComposableSingletons$MobileAppScreenKt` {
    /**
     * Each instance is built once, when this object is first accessed, and every call site shares
     * it. A content lambda passed from here is therefore the same object on every recomposition
     * and is never reallocated. The first argument is the composition key for the group. Changing
     * it gives that content a new identity, so state remembered inside it is dropped on the next
     * composition. The keys must stay distinct within this object. The false argument marks the
     * lambda as untracked, so no recomposition scope is recorded for it. The casts only narrow the
     * declared function type. The trailing Int of every signature is the changed-bits mask the
     * Composer passes to composable calls.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(150794369,
            false, `ComposableSingletons$MobileAppScreenKt$1`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * The number in a property name does not match the suffix of the class it wraps. Here lambda_2
     * wraps the class ending in 12, and lambda_10 wraps the one ending in 2. Look up a lambda by
     * its referenced class, not by its position or index.
     */
    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(1487406302,
            false, `ComposableSingletons$MobileAppScreenKt$12`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(-876226056,
            false, `ComposableSingletons$MobileAppScreenKt$23`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(-587379947,
            false, `ComposableSingletons$MobileAppScreenKt$34`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(633795769,
            false, `ComposableSingletons$MobileAppScreenKt$41`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_6: (Composer, Int) -> Unit = composableLambdaInstance(922641878,
            false, `ComposableSingletons$MobileAppScreenKt$42`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_7: (Composer, Int) -> Unit = composableLambdaInstance(1336571397,
            false, `ComposableSingletons$MobileAppScreenKt$43`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_8: (Composer, Int) -> Unit = composableLambdaInstance(1241702480,
            false, `ComposableSingletons$MobileAppScreenKt$44`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_9: (Composer, Int) -> Unit = composableLambdaInstance(-630159249,
            false, `ComposableSingletons$MobileAppScreenKt$45`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * This instance and the others typed with a leading RowScope are content slots run with a
     * RowScope receiver. Content passed here can use row-only modifiers. Moving a body between a
     * (Composer, Int) slot and a (RowScope, Composer, Int) slot changes its arity, and the cast on
     * that property must change with it.
     */
    internal val lambda_10: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1013206490,
            false, `ComposableSingletons$MobileAppScreenKt$2`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_11: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-549372067,
            false, `ComposableSingletons$MobileAppScreenKt$3`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_12: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-674168225,
            false, `ComposableSingletons$MobileAppScreenKt$4`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_13: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1895082474,
            false, `ComposableSingletons$MobileAppScreenKt$5`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_14: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(733669581,
            false, `ComposableSingletons$MobileAppScreenKt$6`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_15: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(164840023,
            false, `ComposableSingletons$MobileAppScreenKt$7`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_16: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1501375218,
            false, `ComposableSingletons$MobileAppScreenKt$8`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_17: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1825383601,
            false, `ComposableSingletons$MobileAppScreenKt$9`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    /**
     * This is a plain (Composer, Int) slot placed between RowScope slots. The type order here
     * follows no grouping, so check the type of each property rather than inferring it from its
     * neighbours.
     */
    internal val lambda_18: (Composer, Int) -> Unit = composableLambdaInstance(-1817045944,
            false, `ComposableSingletons$MobileAppScreenKt$10`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_19: (Composer, Int) -> Unit = composableLambdaInstance(1254448831,
            false, `ComposableSingletons$MobileAppScreenKt$11`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_20: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1501768491,
            false, `ComposableSingletons$MobileAppScreenKt$13`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_21: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1171792041,
            false, `ComposableSingletons$MobileAppScreenKt$14`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_22: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1456960014,
            false, `ComposableSingletons$MobileAppScreenKt$15`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_23: (Composer, Int) -> Unit = composableLambdaInstance(-2135257233,
            false, `ComposableSingletons$MobileAppScreenKt$16`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_24: (Composer, Int) -> Unit = composableLambdaInstance(70517286,
            false, `ComposableSingletons$MobileAppScreenKt$17`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_25: (Composer, Int) -> Unit = composableLambdaInstance(2130439783,
            false, `ComposableSingletons$MobileAppScreenKt$18`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_26: (Composer, Int) -> Unit = composableLambdaInstance(111890023,
            false, `ComposableSingletons$MobileAppScreenKt$19`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_27: (Composer, Int) -> Unit = composableLambdaInstance(-1852641442,
            false, `ComposableSingletons$MobileAppScreenKt$20`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_28: (Composer, Int) -> Unit = composableLambdaInstance(2047922015,
            false, `ComposableSingletons$MobileAppScreenKt$21`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_29: (Composer, Int) -> Unit = composableLambdaInstance(1653518176,
            false, `ComposableSingletons$MobileAppScreenKt$22`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_30: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-199274085,
            false, `ComposableSingletons$MobileAppScreenKt$24`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_31: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(590680722,
            false, `ComposableSingletons$MobileAppScreenKt$25`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_32: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1818365731,
            false, `ComposableSingletons$MobileAppScreenKt$26`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_33: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1286516307,
            false, `ComposableSingletons$MobileAppScreenKt$27`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_34: (Composer, Int) -> Unit = composableLambdaInstance(-1855707066,
            false, `ComposableSingletons$MobileAppScreenKt$28`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_35: (Composer, Int) -> Unit = composableLambdaInstance(-634012779,
            false, `ComposableSingletons$MobileAppScreenKt$29`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_36: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2000706450,
            false, `ComposableSingletons$MobileAppScreenKt$30`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_37: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-752283064,
            false, `ComposableSingletons$MobileAppScreenKt$31`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_38: (Composer, Int) -> Unit = composableLambdaInstance(-1371253882,
            false, `ComposableSingletons$MobileAppScreenKt$32`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_39: (Composer, Int) -> Unit = composableLambdaInstance(1023796935,
            false, `ComposableSingletons$MobileAppScreenKt$33`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_40: (Composer, Int) -> Unit = composableLambdaInstance(1546314159,
            false, `ComposableSingletons$MobileAppScreenKt$35`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_41: (Composer, Int) -> Unit = composableLambdaInstance(529255485,
            false, `ComposableSingletons$MobileAppScreenKt$36`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_42: (Composer, Int) -> Unit = composableLambdaInstance(1507603612,
            false, `ComposableSingletons$MobileAppScreenKt$37`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_43: (Composer, Int) -> Unit = composableLambdaInstance(-707771724,
            false, `ComposableSingletons$MobileAppScreenKt$38`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_44: (Composer, Int) -> Unit = composableLambdaInstance(-1113059501,
            false, `ComposableSingletons$MobileAppScreenKt$39`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * This is the last shared instance. A new entry needs a key distinct from all those above and
     * a cast that matches the arity of the lambda it wraps.
     */
    internal val lambda_45: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(2064726262,
            false, `ComposableSingletons$MobileAppScreenKt$40`.INSTANCE) as (RowScope, Composer, Int) -> Unit
}
