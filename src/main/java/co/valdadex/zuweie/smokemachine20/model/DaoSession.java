/*
 * Ties the three greenDAO DAOs (reminders, statistics, recipes) to one Database. The constructor
 * copies each DAO's config out of the shared map, gives that copy an identity scope of the
 * requested type, builds the DAO on it and registers it by entity class. clear() then empties
 * those per-session caches.
 */
package co.valdadex.zuweie.smokemachine20.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig reminderDaoConfig;
    private final DaoConfig statisticsDaoConfig;
    private final DaoConfig recipeDaoConfig;

    private final ReminderDao reminderDao;
    private final StatisticsDao statisticsDao;
    private final RecipeDao recipeDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's identity cache out of the shared config in the map. The
        // map must hold an entry for each DAO class, or get returns null and clone throws a
        // NullPointerException.
        reminderDaoConfig = daoConfigMap.get(ReminderDao.class).clone();
        reminderDaoConfig.initIdentityScope(type);

        statisticsDaoConfig = daoConfigMap.get(StatisticsDao.class).clone();
        statisticsDaoConfig.initIdentityScope(type);

        recipeDaoConfig = daoConfigMap.get(RecipeDao.class).clone();
        recipeDaoConfig.initIdentityScope(type);

        reminderDao = new ReminderDao(reminderDaoConfig, this);
        statisticsDao = new StatisticsDao(statisticsDaoConfig, this);
        recipeDao = new RecipeDao(recipeDaoConfig, this);

        // Registration maps each entity class to its DAO, so the session's generic operations on a
        // Reminder, Statistics or Recipe find the right DAO.
        registerDao(Reminder.class, reminderDao);
        registerDao(Statistics.class, statisticsDao);
        registerDao(Recipe.class, recipeDao);
    }
    
    /**
     * Drops cached entities from all three identity scopes, so later loads read fresh rows from
     * the database.
     */
    public void clear() {
        reminderDaoConfig.clearIdentityScope();
        statisticsDaoConfig.clearIdentityScope();
        recipeDaoConfig.clearIdentityScope();
    }

    public ReminderDao getReminderDao() {
        return reminderDao;
    }

    public StatisticsDao getStatisticsDao() {
        return statisticsDao;
    }

    public RecipeDao getRecipeDao() {
        return recipeDao;
    }

}
