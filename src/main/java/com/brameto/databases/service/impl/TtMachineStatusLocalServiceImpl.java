package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtMachineStatusLocal;
import com.brameto.databases.mapper.TtMachineStatusLocalMapper;
import com.brameto.databases.service.ITtMachineStatusLocalService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 设备机构状态表-用于前端显示 服务实现类
 * </p>
 *
 */
@Service
public class TtMachineStatusLocalServiceImpl extends ServiceImpl<TtMachineStatusLocalMapper, TtMachineStatusLocal> implements ITtMachineStatusLocalService {

}
