package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Agent

/**
 *
 *
 * AgentDao for repository Agent
 */
interface AgentDao : DaoTemplate<Agent, String>
