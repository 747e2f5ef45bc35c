package com.alteren.osmobile.oldmobilescript;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;

/**
 * Table of the old mobile script virtual machine; only its key column is used.
 */
public class MobileVMData implements EntitiePersistable {

    private static final long serialVersionUID = -1158216645904278834L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
}
