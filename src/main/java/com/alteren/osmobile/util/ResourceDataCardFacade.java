package com.alteren.osmobile.util;

import android.widget.EditText;

import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;
import com.alteren.osmobile.model.resourceDynamic.ResourceExcludedData;
import com.alteren.osmobile.model.resourceDynamic.ResourceFilter;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceDynamicDataBaseDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the rows of a dynamic resource table as ResourceDataCards of its schema.
 */
public class ResourceDataCardFacade {

    private ResourceDataCardFacade() {}

    public static int count(ResourceMetadataSchema schema) {
        return new ResourceDynamicDataBaseDao(schema).count();
    }

    public static List<ResourceDataCard> getData(ResourceMetadataSchema schema) {
        return toCards(schema, new ResourceDynamicDataBaseDao(schema).getAllElements());
    }

    /**
     * One page of rows. With filters, a row matches when any filter field starts with the text
     * typed for it; without, every row counts.
     */
    public static List<ResourceDataCard> getData(HashMap<ResourceFilter, EditText> filters, ResourceMetadataSchema schema,
                                                 int limit, int offset) {
        ResourceDynamicDataBaseDao dao = new ResourceDynamicDataBaseDao(schema);
        List<HashMap<String, String>> rows = filters == null ? dao.getElements(limit, offset)
                : dao.getElementsLikeClause(filters, limit, offset);
        return toCards(schema, rows);
    }

    /**
     * A failed save is only reported.
     */
    public static void saveData(ResourceDataCard card) {
        try {
            new ResourceDynamicDataBaseDao(card.getResourceMetadataSchema()).saveOrUpdate(card.getResourceDatas());
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    /**
     * Removes every row of the schema's table, when the table exists.
     */
    public static void deleteData(ResourceMetadataSchema schema) {
        ResourceDynamicDataBaseDao dao = new ResourceDynamicDataBaseDao(schema);
        if (dao.existTable()) {
            dao.deleteAll();
        }
    }

    /**
     * Deletes each card's row by its identifier and records the deleted rows, so they can be
     * reported to the server.
     */
    public static void deleteByIdAndAddExcludedRepository(Collection<ResourceDataCard> cards, ResourceMetadataSchema schema) {
        ResourceDynamicDataBaseDao dao = new ResourceDynamicDataBaseDao(schema);
        List<HashMap<String, String>> excluded = new ArrayList<>();

        for (ResourceDataCard card : cards) {
            dao.deleteById(card.getIdentifierField().getName(), card.getIdentifier());
            excluded.add(card.getResourceDatas());
        }

        RepositoryFactory.getInstance().createResourceExcludedDataRepository()
                .save(new ResourceExcludedData(schema.getId(), excluded));
    }

    private static List<ResourceDataCard> toCards(ResourceMetadataSchema schema, List<HashMap<String, String>> rows) {
        List<ResourceDataCard> cards = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            cards.add(new ResourceDataCard(schema, row));
        }
        return cards;
    }
}
